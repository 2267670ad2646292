/*
 * Builds one 48dp lazy-grid button for the pair at a given index. Tapping it passes the pair's
 * first string to the select callback, and its content is that same string drawn by
 * EmojiPickerItemText.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class EmojiReactionItem(
    private val matches: List<Pair<String, String>>,
    private val select: (String) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must lie within matches, or this lookup throws.
        val pair = matches[index]
        TextButton(
            onClick = { select(pair.first) },
            modifier = Modifier
                .size(48.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = "React with ${pair.first}"
                },
        ) { EmojiPickerItemText(pair)() }
    }
}
