/*
 * Draws a block toggle's text in a row from the chat state's blocked flag alone: Unblock in the
 * theme primary color when blocked, otherwise Block in the error color.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.pelbero.android.ui.state.ChatUiState

internal class ConnectedChatBlockLabel(private val state: ChatUiState) {
    @Composable
    fun RowScope.Render() {
        Text(
            text = if (state.blocked) "Unblock" else "Block",
            color = if (state.blocked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
        )
    }
}
