/*
 * Represents one queued outgoing text and turns it into a MessageDto that reuses the client id.
 */
package com.pelbero.android.data

import com.pelbero.android.network.MessageDto

internal data class PendingText(
    val clientMessageId: String,
    val conversationId: String,
    val senderId: String,
    val text: String,
    val replyToMessageId: String?,
    val createdAt: String,
    val attempts: Int = 0
) {
    /**
     * localState becomes "FAILED" once attempts reaches 3, so after three failed() calls. Before
     * that it is "PENDING".
     */
    fun toMessage() = MessageDto(
        id = clientMessageId,
        conversationId = conversationId,
        senderId = senderId,
        kind = "TEXT",
        text = text,
        createdAt = createdAt,
        replyToMessageId = replyToMessageId,
        clientMessageId = clientMessageId,
        localState = if (attempts >= 3) "FAILED" else "PENDING"
    )
}
