/*
 * Holds the conversation list screen state, which starts loading with no items and tracks which
 * conversation is being deleted or failed deletion.
 */
package com.pelbero.android.ui.state

import com.pelbero.android.network.ConversationDto

data class ConversationsUiState(
    val loading: Boolean = true,
    val items: List<ConversationDto> = emptyList(),
    val error: String? = null,
    val deletingConversationId: String? = null,
    val failedDeleteConversationId: String? = null,
    val currentUserId: String = "",
    val pendingRequestCount: Int = 0,
)
