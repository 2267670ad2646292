/*
 * Signal event with an id, a kind, an untyped payload map, and an optional call id and creation
 * time.
 */
package com.pelbero.android.network

data class CallSignalDto(
    val callId: String? = null,
    val eventId: String,
    val kind: String,
    val payload: Map<String, Any?>,
    val createdAt: String? = null
)
