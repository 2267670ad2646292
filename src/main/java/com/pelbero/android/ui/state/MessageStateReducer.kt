package com.pelbero.android.ui.state

import com.pelbero.android.network.MessageDto
import com.pelbero.android.network.ReceiptDto

object MessageStateReducer {
    /**
     * Incoming comes first, so distinctBy keeps its copy; messages match on clientMessageId, else
     * id.
     */
    fun merge(current: List<MessageDto>, incoming: List<MessageDto>): List<MessageDto> =
        (incoming + current).distinctBy { it.clientMessageId ?: it.id }

    fun receipt(messages: List<MessageDto>, messageId: String, userId: String, state: String): List<MessageDto> =
        messages.map { message ->
            if (message.id != messageId) return@map message
            val existing = message.receipts.firstOrNull()
            // Receipts never move back: SENT < DELIVERED < READ, unknown ranks 0, ties take the
            // new state.
            val resolved = if (rank(state) >= rank(existing?.state)) state else existing?.state ?: ""
            message.copy(receipts = listOf(ReceiptDto(messageId, userId, resolved, deliveredAt = if (resolved != "SENT") "now" else null, readAt = if (resolved == "READ") "now" else null)))
        }

    private fun rank(state: String?): Int = when (state) {
        "SENT" -> 1
        "DELIVERED" -> 2
        "READ" -> 3
        else -> 0
    }
}
