/*
 * Turns a stored call message body into display data for a chat call entry, with direction set by
 * comparing the caller id to the viewer id.
 */
package com.pelbero.android.call

import com.google.gson.Gson

object CallHistoryPresentation {
    fun forMessage(raw: String?, callerId: String, viewerId: String): CallHistoryUi {
        val direction = if (callerId == viewerId) CallHistoryDirection.OUTGOING else CallHistoryDirection.INCOMING
        // Malformed or null JSON gives a null payload, which falls through to a plain Voice call.
        val payload = runCatching { Gson().fromJson(raw, CallHistoryPayload::class.java) }.getOrNull()
        if (payload?.type != "audio_call") return CallHistoryUi("Voice call", direction)
        // For example, 125000 ms gives 02:05; zero, negative or missing durations show no time.
        val duration = payload.durationMs?.takeIf { it > 0 }?.let { String.format("%02d:%02d", it / 60_000, (it / 1_000) % 60) }
        val result = payload.result?.lowercase()
        // Any other result, null included, is shown as missed when incoming or as failed when
        // outgoing.
        if (result in setOf("ended", "connected")) return CallHistoryUi("Voice call", direction, duration)
        return if (direction == CallHistoryDirection.INCOMING) {
            CallHistoryUi("Missed voice call", direction, missed = true)
        } else {
            CallHistoryUi("Couldn’t reach user", direction, failed = true)
        }
    }

    /**
     * Joins the title and any duration, for example "Voice call · 02:05".
     */
    fun text(raw: String?, callerId: String, viewerId: String) =
        forMessage(raw, callerId, viewerId).let { listOfNotNull(it.title, it.duration).joinToString(" · ") }
}
