/*
 * Declares the palette as ARGB literals in light and dark pairs for brand, background, surface and
 * chat bubbles, which the color schemes reuse.
 */
package com.pelbero.android.ui.theme

import androidx.compose.ui.graphics.Color

val Brand = Color(0xFF176B57)
val BrandLight = Color(0xFF69D1B3)
val LightBackground = Color(0xFFFAFBFA)
val LightSurface = Color(0xFFFFFFFF)
val DarkBackground = Color(0xFF0E1412)
val DarkSurface = Color(0xFF161D1A)
val BubbleIncomingLight = Color(0xFFFFFFFF)
val BubbleOutgoingLight = Color(0xFFD3EEE5)
val BubbleIncomingDark = Color(0xFF1D2622)
val BubbleOutgoingDark = Color(0xFF174C40)
