/*
 * Holds a user's state in one conversation, with its time as a string.
 */
package com.pelbero.android.network

data class PresenceDto(val conversationId: String, val userId: String, val state: String, val at: String)
