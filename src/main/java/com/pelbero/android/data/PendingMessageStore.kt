/*
 * Persists unsent texts as one JSON array under "queue" in private shared preferences. Every
 * change reads the whole list, edits it and saves it back. @Synchronized on the instance keeps
 * these cycles from interleaving.
 */
package com.pelbero.android.data

import android.content.Context
import com.google.gson.Gson
import java.time.Instant
import java.util.UUID

internal class PendingMessageStore(context: Context) {
    private val preferences = context.getSharedPreferences("pending_outgoing_messages", Context.MODE_PRIVATE)
    private val gson = Gson()

    @Synchronized
    fun all(): List<PendingText> = runCatching {
        // Missing or unreadable JSON yields an empty list. The list is sorted by the createdAt ISO
        // string.
        gson.fromJson(preferences.getString("queue", "[]"), Array<PendingText>::class.java).toList()
    }.getOrDefault(emptyList()).sortedBy { it.createdAt }

    @Synchronized
    fun add(conversationId: String, senderId: String, text: String, replyTo: String?): PendingText {
        val item = PendingText(UUID.randomUUID().toString(), conversationId, senderId, text, replyTo, Instant.now().toString())
        save(all() + item)
        return item
    }

    @Synchronized
    fun remove(id: String) = save(all().filterNot { it.clientMessageId == id })

    @Synchronized
    fun failed(id: String) = save(all().map {
        if (it.clientMessageId == id) it.copy(attempts = it.attempts + 1) else it
    })

    private fun save(items: List<PendingText>) = preferences.edit().putString("queue", gson.toJson(items)).apply()
}
