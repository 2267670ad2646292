/*
 * Builds Material 3 light and dark color schemes from the palette and applies one, following the
 * system dark mode unless a caller passes darkTheme. The same flag sets the status and navigation
 * bar appearance, and all content sits on a full-size Surface painted with the scheme background.
 */
package com.pelbero.android.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * primaryContainer reuses BubbleOutgoingLight, so components in that role share the outgoing
 * bubble color.
 */
val LightColors = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = BubbleOutgoingLight,
    onPrimaryContainer = Color(0xFF073D30),
    secondary = Color(0xFF355F54),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCE9E4),
    onSecondaryContainer = Color(0xFF1B3B33),
    background = LightBackground,
    onBackground = Color(0xFF151A18),
    surface = LightSurface,
    onSurface = Color(0xFF151A18),
    surfaceVariant = Color(0xFFE8EEEB),
    onSurfaceVariant = Color(0xFF46524E),
    error = Color(0xFFB3261E),
    onError = Color.White,
    outline = Color(0xFF71807A),
    outlineVariant = Color(0xFFB7C2BD)
)

/**
 * Mirrors LightColors role for role, with BrandLight as primary and BubbleOutgoingDark as
 * primaryContainer.
 */
val DarkColors = darkColorScheme(
    primary = BrandLight,
    onPrimary = Color(0xFF07372D),
    primaryContainer = BubbleOutgoingDark,
    onPrimaryContainer = Color(0xFFD1F5E9),
    secondary = Color(0xFFA8CEC1),
    onSecondary = Color(0xFF12382F),
    secondaryContainer = Color(0xFF29463D),
    onSecondaryContainer = Color(0xFFD3EDE4),
    background = DarkBackground,
    onBackground = Color(0xFFF0F5F2),
    surface = DarkSurface,
    onSurface = Color(0xFFF0F5F2),
    surfaceVariant = Color(0xFF26312D),
    onSurfaceVariant = Color(0xFFC4CEC9),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    outline = Color(0xFF899791),
    outlineVariant = Color(0xFF46534E)
)

@Composable
fun ClearChatTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colors = if (darkTheme) DarkColors else LightColors
    val view = LocalView.current
    // Edit mode means a tooling preview without a real window, so the bar update is skipped there.
    // Otherwise SideEffect reapplies it after every successful composition, keeping it in step
    // with darkTheme.
    if (!view.isInEditMode) {
        // Light system bar icons on a light theme, dark icons on a dark one.
        SideEffect {
            val window = (view.context as Activity).window
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !darkTheme
        }
    }
    // The Surface gives every screen the scheme background and makes onBackground the default
    // content color, so text needs no explicit color.
    MaterialTheme(
        colorScheme = colors,
        typography = appTypography,
        content = { Surface(Modifier.fillMaxSize(), color = colors.background, contentColor = colors.onBackground, content = content) }
    )
}
