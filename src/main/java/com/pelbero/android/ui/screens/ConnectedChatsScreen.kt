/*
 * Builds the chats list screen: a scaffold with Search and Profile actions, a body built by
 * ConnectedChatsScreenContent, and a confirmation dialog for deleting a chat. A long press on a
 * row fills the shared deletePrompt state, and the dialog calls onDeleteConversation only when
 * Delete is confirmed. While state.deletingConversationId is set, taps on all rows are ignored and
 * the banner's retry button is disabled. The error banner repeats a failed delete or reloads the
 * list. toPreview turns a conversation DTO into row text, as seen by the current user.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbero.android.call.CallHistoryPresentation
import com.pelbero.android.model.ChatPreview
import com.pelbero.android.model.DeliveryState
import com.pelbero.android.model.User
import com.pelbero.android.network.ConversationDto
import com.pelbero.android.ui.components.ClearChatTopBar
import com.pelbero.android.ui.components.EmptyState
import com.pelbero.android.ui.formatLocalShortTime
import com.pelbero.android.ui.state.ConversationsUiState

/** The chats list: the app's home once signed in. */
@Composable
fun ConnectedChatsScreen(
    state: ConversationsUiState,
    accessToken: String,
    onRefresh: () -> Unit,
    onConversationClick: (ConversationDto) -> Unit,
    onDeleteConversation: (String) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenRequests: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    // Set by a long press on a row; the dialog below asks before anything is deleted.
    val deletePrompt = remember { mutableStateOf<ConversationDeletePrompt?>(null) }
    Scaffold(
        topBar = {
            ClearChatTopBar(
                title = "Chats",
                actions = {
                    TextButton(onClick = onOpenSearch) { Text("Search") }
                    TextButton(onClick = onOpenProfile) { Text("Profile") }
                },
            )
        },
    ) { padding ->
        ConnectedChatsScreenContent(
            padding = padding,
            state = state,
            deleting = state.deletingConversationId,
            token = accessToken,
            deletePrompt = deletePrompt,
            onChat = onConversationClick,
            onRequests = onOpenRequests,
            onDeleteConversation = onDeleteConversation,
            onRetry = onRefresh,
        )
    }
    // Dismissing, Cancel and Delete all clear deletePrompt. Delete clears it before calling
    // onDeleteConversation, so the dialog closes at once, and any progress shown afterwards
    // depends on state.deletingConversationId.
    deletePrompt.value?.conversationId?.let { conversationId ->
        AlertDialog(
            onDismissRequest = { deletePrompt.value = null },
            title = { Text("Delete chat?") },
            text = { Text("The chat and its messages are removed from your list. The other person keeps their copy.") },
            confirmButton = {
                TextButton(onClick = {
                    deletePrompt.value = null
                    onDeleteConversation(conversationId)
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deletePrompt.value = null }) { Text("Cancel") } },
        )
    }
}

/**
 * An error over a list that is still shown. After a failed delete, Try again repeats that delete;
 * otherwise it reloads the list.
 */
@Composable
internal fun ConnectedChatsErrorBanner(
    state: ConversationsUiState,
    deleting: String?,
    onRetry: () -> Unit,
    onDeleteConversation: (String) -> Unit,
) {
    // With failedDeleteConversationId "c1", Try again calls onDeleteConversation("c1"); with null
    // it calls onRetry and reloads.
    val failedDelete = state.failedDeleteConversationId
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        shape = RoundedCornerShape(16.dp),
    ) {
        Row(Modifier.padding(start = 16.dp, end = 8.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null error shows as empty text, not as a crash.
            Text(
                state.error.orEmpty(),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Disabled while any delete is running, so a retry can't start a second delete or a
            // reload alongside it.
            TextButton(
                onClick = { if (failedDelete != null) onDeleteConversation(failedDelete) else onRetry() },
                enabled = deleting == null,
            ) { Text("Try again") }
        }
    }
}

@Composable
internal fun ConnectedChatsRequestsRow(state: ConversationsUiState, onRequests: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onRequests).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.MailOutline, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text("Message requests", modifier = Modifier.weight(1f).padding(start = 16.dp), style = MaterialTheme.typography.titleMedium)
        // The badge shows only for a count above zero; zero or a negative count shows nothing.
        if (state.pendingRequestCount > 0) {
            Badge { Text("${state.pendingRequestCount}") }
        }
    }
}

@Composable
internal fun emptyChatsItem() {
    EmptyState(
        title = "No chats yet",
        subtitle = "Search for someone by their username to start a conversation.",
    )
}

/**
 * The row text of a conversation, seen by currentUserId: the other person, the latest message
 * (a call as its call-history text) and, for one's own message, how far it got.
 */
internal fun ConversationDto.toPreview(currentUserId: String): ChatPreview {
    // The other person is the first participant whose userId differs from currentUserId. If there
    // is none, other is null, the name falls back to "Conversation" and the user fields below
    // become empty strings.
    val other = participants.firstOrNull { it.userId != currentUserId }?.user
    val name = other?.displayName ?: "Conversation"
    // Only the first entry of messages is used, as the latest message.
    val latest = messages.firstOrNull()
    // The deleted check comes before the kind checks, so a deleted photo reads "Message deleted",
    // not "Photo". Any other kind, plain text included, shows its text, or an empty string if the
    // text is null.
    val lastMessage = when {
        latest == null -> "No messages yet"
        latest.deletedAt != null -> "Message deleted"
        latest.kind == "SYSTEM" -> CallHistoryPresentation.text(latest.text, latest.senderId, currentUserId)
        latest.kind == "IMAGE" -> "Photo"
        latest.kind == "AUDIO" -> "Voice message"
        latest.kind == "FILE" -> latest.fileName ?: "File"
        else -> latest.text.orEmpty()
    }
    // A delivery state exists only for your own latest message that is neither a system message
    // nor deleted. It comes from the first receipt by someone else: "READ" gives Read, "DELIVERED"
    // gives Delivered, and any other state or no such receipt gives Sent. For a received message
    // it stays null.
    val deliveryState = latest
        ?.takeIf { it.senderId == currentUserId && it.kind != "SYSTEM" && it.deletedAt == null }
        ?.let { mine ->
            when (mine.receipts.firstOrNull { it.userId != currentUserId }?.state) {
                "READ" -> DeliveryState.Read
                "DELIVERED" -> DeliveryState.Delivered
                else -> DeliveryState.Sent
            }
        }
    // The time comes from the latest message's createdAt, or from the conversation's updatedAt
    // when there are no messages.
    return ChatPreview(
        id = id,
        user = User(
            id = other?.id.orEmpty(),
            name = name,
            chatId = other?.username.orEmpty(),
            initials = initials(name),
            avatarVersion = other?.avatarUpdatedAt,
        ),
        lastMessage = lastMessage,
        time = formatLocalShortTime(latest?.createdAt ?: updatedAt),
        unreadCount = unreadCount,
        deliveryState = deliveryState,
    )
}
