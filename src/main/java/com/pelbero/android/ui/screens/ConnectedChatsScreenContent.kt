/*
 * Renders the connected-chats screen body from a ConversationsUiState as a full-screen spinner, a
 * full-screen error with a retry button, or a scrolling list. The list shows an optional error
 * banner, then the requests row, then an empty placeholder or one row per conversation. Callbacks,
 * token and the shared deletePrompt state pass straight through to the row composables.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelbero.android.network.ConversationDto
import com.pelbero.android.ui.components.EmptyState
import com.pelbero.android.ui.components.LoadingState
import com.pelbero.android.ui.components.PrimaryButton
import com.pelbero.android.ui.state.ConversationsUiState

@Composable
internal fun ConnectedChatsScreenContent(
    padding: PaddingValues,
    state: ConversationsUiState,
    deleting: String?,
    token: String,
    deletePrompt: MutableState<ConversationDeletePrompt?>,
    onChat: (ConversationDto) -> Unit,
    onRequests: () -> Unit,
    onDeleteConversation: (String) -> Unit,
    onRetry: () -> Unit
) {
    // Branches are checked in order, so loading wins over error when both are set and there are no
    // items. Once any item exists, neither full-screen state appears and the list renders instead.
    when {
        state.loading && state.items.isEmpty() -> Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center
        ) {
            LoadingState("Loading chats")
        }

        state.error != null && state.items.isEmpty() -> Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            EmptyState(
                title = "Couldn’t load chats",
                subtitle = state.error
            )
            PrimaryButton(text = "Try again", onClick = onRetry, modifier = Modifier.padding(24.dp))
        }

        else -> LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // An error that arrives while items are present shows as a banner above the
            // still-visible list instead of replacing it.
            if (state.error != null) {
                item { ConnectedChatsErrorBanner(state, deleting, onRetry, onDeleteConversation) }
            }
            item { ConnectedChatsRequestsRow(state, onRequests) }
            if (state.items.isEmpty()) {
                item { emptyChatsItem() }
            }
            val conversations = state.items
            // Rows are keyed by conversation id, so ids must be unique within items, because
            // LazyColumn throws on duplicate keys. Keying keeps each row's state attached to its
            // conversation when the list changes.
            items(
                count = conversations.size,
                key = { index -> conversations[index].id }
            ) { index ->
                ConnectedChatsItemContent(
                    items = conversations,
                    index = index,
                    state = state,
                    deleting = deleting,
                    onChat = onChat,
                    token = token,
                    deletePrompt = deletePrompt
                )
            }
        }
    }
}
