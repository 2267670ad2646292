/*
 * Holds a list of message ids and an unread count, which default to empty and zero.
 */
package com.pelbero.android.network

data class ReadConversationResponse(
    val messageIds: List<String> = emptyList(),
    val unreadCount: Int = 0,
)
