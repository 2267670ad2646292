/*
 * Renders one conversation row of the chats list inside a lazy list item. It turns the
 * conversation into a preview and builds tap and long-press handlers that depend on the
 * screen-wide deleting id. It shows a progress bar under the row whose conversation is being
 * deleted. A long press writes into the deletePrompt state, which the chats screen holds and reads
 * to open its confirmation dialog.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.pelbero.android.network.ConversationDto
import com.pelbero.android.ui.components.ChatRow
import com.pelbero.android.ui.state.ConversationsUiState

@Composable
internal fun LazyItemScope.ConnectedChatsItemContent(
    items: List<ConversationDto>,
    index: Int,
    state: ConversationsUiState,
    deleting: String?,
    onChat: (ConversationDto) -> Unit,
    token: String,
    deletePrompt: MutableState<ConversationDeletePrompt?>
) {
    // index comes from the lazy list, whose count is items.size, so it is always in range.
    val conversation = items[index]
    Column {
        // The preview is built again on every recomposition, seen from state.currentUserId, so it
        // always matches the current state.
        val preview = conversation.toPreview(state.currentUserId)
        // Keyed on deleting so the captured value stays current. Taps do nothing while any
        // conversation is being deleted, not only this one.
        val onClickRow = remember(deleting, onChat, conversation) {
            { if (deleting == null) onChat(conversation) }
        }
        // Long press opens the delete prompt, unless a deletion is already running.
        val onLong = if (deleting == null) {
            // This is keyed only on conversation, because deletePrompt is the same state object
            // each time; the deleting check happens outside, when choosing the lambda or null.
            remember(conversation) {
                { deletePrompt.value = ConversationDeletePrompt(conversation.id) }
            }
        } else {
            // Null rather than a lambda that checks deleting, so the row gets no long-press
            // handler at all while a deletion runs.
            null
        }
        ChatRow(
            preview = preview,
            onClick = onClickRow,
            token = token,
            onLongClick = onLong
        )
        // The progress bar appears only under the row whose id matches the one being deleted.
        // Other rows just stop reacting to taps and long presses.
        if (deleting == conversation.id) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Deleting chat" }
            )
        }
    }
}
