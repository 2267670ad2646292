/*
 * Renders the forward button's text from the forwarding flag and the size of the selection set.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelbero.android.ui.state.ChatUiState

@Composable
internal fun RowScope.ForwardButtonLabel(state: ChatUiState, forwardSelection: MutableState<Set<String>>) {
    // Two selected ids with no forward running reads "Forward (2)".
    Text(if (state.forwarding) "Forwarding…" else "Forward (${forwardSelection.value.size})")
}
