/*
 * One chat-list row: contact, latest message and time, unread count, mute flag and optional
 * delivery state.
 */
package com.pelbero.android.model

data class ChatPreview(
    val id: String,
    val user: User,
    val lastMessage: String,
    val time: String,
    val unreadCount: Int = 0,
    val muted: Boolean = false,
    val deliveryState: DeliveryState? = null,
)
