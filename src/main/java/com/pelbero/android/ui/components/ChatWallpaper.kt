/*
 * Draws a chat backdrop: a theme-dependent solid color, optionally overlaid by a cropped,
 * semi-transparent wallpaper drawable picked by the system dark setting, with caller content
 * layered on top.
 */
package com.pelbero.android.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource

/**
 * Solid colors fill the Box behind the wallpaper and show through its partial alpha.
 */
private val LightChatBackground = Color(0xFFFFFCF6)
private val DarkChatBackground = Color(0xFF101312)

@Composable
fun ChatWallpaper(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    val darkTheme = isSystemInDarkTheme()
    val context = LocalContext.current
    // A theme switch changes this name, re-keying the remember below so the lookup runs again.
    val resourceName = if (darkTheme) "chat_wallpaper_dark" else "chat_wallpaper_light"
    // Looked up by name so the wallpaper drawables stay optional; 0 means none is bundled.
    val wallpaperResId = remember(context, resourceName) {
        context.resources.getIdentifier(resourceName, "drawable", context.packageName)
    }

    Box(
        modifier = modifier.background(if (darkTheme) DarkChatBackground else LightChatBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // Without a bundled drawable no Image is emitted, leaving only the background color.
        if (wallpaperResId != 0) {
            Image(
                painter = painterResource(wallpaperResId),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = if (darkTheme) 0.42f else 0.36f
            )
        }

        // Emitted after the Image so caller content draws above the wallpaper.
        content()
    }
}
