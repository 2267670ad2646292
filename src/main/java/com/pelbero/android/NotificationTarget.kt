/*
 * Conversation and sender that a notification tap should open.
 */
package com.pelbero.android

data class NotificationTarget(
    val conversationId: String,
    val senderId: String,
    val senderName: String,
)
