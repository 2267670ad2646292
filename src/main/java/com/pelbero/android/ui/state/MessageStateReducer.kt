package com.pelbero.android.ui.state

import com.pelbero.android.network.MessageDto
import com.pelbero.android.network.ReceiptDto

object MessageStateReducer {
    /**
     * New messages come first; a copy of one already listed (matched on clientMessageId, else id)
     * takes its place, so the list stays newest first when an older queued text is confirmed
     * after a newer one.
     */
    fun merge(current: List<MessageDto>, incoming: List<MessageDto>): List<MessageDto> {
        val key = { message: MessageDto -> message.clientMessageId ?: message.id }
        val copies = incoming.distinctBy(key).associateBy(key)
        val listed = current.map(key).toSet()
        return (incoming.filterNot { key(it) in listed } + current.map { copies[key(it)] ?: it }).distinctBy(key)
    }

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
