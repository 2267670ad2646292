package com.pelbero.android.ui.state

import com.pelbero.android.network.ConversationDto
import com.pelbero.android.network.MessageDto

/**
 * Chat screen state with only val fields, so changes go through copy(). loading defaults to true,
 * so a freshly built state reads as loading before any messages exist.
 */
data class ChatUiState(
    val loading: Boolean = true,
    val messages: List<MessageDto> = emptyList(),
    val nextCursor: String? = null,
    val loadingMore: Boolean = false,
    val sending: Boolean = false,
    val blocked: Boolean = false,
    val error: String? = null,
    val currentUserId: String = "",
    /// Upload progress for a media send, or null.
    val uploadProgress: Float? = null,
    val remotePresence: String? = null,
    val remoteDisplayName: String? = null,
    val remoteUsername: String? = null,
    val acknowledgedClientMessageId: String? = null,
    /// Conversations offered as forward destinations.
    val forwardTargets: List<ConversationDto> = emptyList(),
    val forwarding: Boolean = false,
    val forwardResult: ForwardBatchResult? = null,
    /// One-off note of the last forward, e.g. "forward-c1, c2".
    val notice: String? = null,
)
