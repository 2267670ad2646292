/*
 * Renders a full-width button row in a lazy list that asks for older messages, disabled and
 * relabeled while state.loadingMore is true.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelbero.android.ui.state.ChatUiState

@Composable
internal fun LazyItemScope.LoadOlderItem(
        onLoadMore: () -> Unit,
        state: ChatUiState,
) {
    // Disabling the button while loadingMore is set stops repeated taps from calling onLoadMore
    // again during a load.
    TextButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = onLoadMore,
            enabled = !state.loadingMore,
    ) { Text(if (state.loadingMore) "Loading…" else "Load older messages") }
}
