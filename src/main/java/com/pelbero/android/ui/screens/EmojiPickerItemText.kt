/*
 * Draws the first string of a pair as 27sp text, shown inside each reaction button.
 */
package com.pelbero.android.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class EmojiPickerItemText(
    private val item: Pair<String, String>,
) {
    @Composable
    operator fun invoke() {
        // Wide glyphs are clipped, not wrapped.
        Text(item.first, fontSize = 27.sp, softWrap = false, maxLines = 1)
    }
}
