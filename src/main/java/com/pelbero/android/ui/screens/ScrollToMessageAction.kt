/*
 * Scrolls the chat list, with animation, to the message whose id it is given.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.lazy.LazyListState

import com.pelbero.android.ui.state.ChatUiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToMessageAction(
    private val state: ChatUiState,
    private val scope: CoroutineScope,
    private val listState: LazyListState
) : (String) -> Unit {
    override fun invoke(messageId: String) {
        // The index is looked up in state.messages at call time, and an unknown id gives -1, so
        // nothing scrolls.
        val index = state.messages.indexOfFirst { it.id == messageId }
        if (index >= 0) {
            scope.launch { listState.animateScrollToItem(index) }
        }
    }
}
