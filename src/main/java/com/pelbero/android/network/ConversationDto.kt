/*
 * Conversation summary in which, when built without them, both lists default to empty and
 * unreadCount to zero.
 */
package com.pelbero.android.network

data class ConversationDto(
    val id: String,
    val createdAt: String,
    val updatedAt: String,
    val participants: List<ParticipantDto> = emptyList(),
    val messages: List<MessageDto> = emptyList(),
    val unreadCount: Int = 0
)
