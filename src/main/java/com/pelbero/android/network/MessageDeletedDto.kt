/*
 * Records a message ID, a conversation ID and a deletion time, all held as strings.
 */
package com.pelbero.android.network

data class MessageDeletedDto(
    val messageId: String,
    val conversationId: String,
    val deletedAt: String,
)
