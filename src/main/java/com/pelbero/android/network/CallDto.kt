/*
 * One call between caller and callee, with state, version, direction and times.
 */
package com.pelbero.android.network

/**
 * Accepted, connected, ended, ringing-acknowledged and server-now times are nullable strings
 * defaulting to null.
 */
data class CallDto(
    val id: String,
    val conversationId: String,
    val state: String,
    val version: Int,
    val direction: String,
    val caller: PublicUserDto,
    val callee: PublicUserDto,
    val createdAt: String,
    val acceptedAt: String? = null,
    val connectedAt: String? = null,
    val endedAt: String? = null,
    val expiresAt: String,
    val ringingAcknowledgedAt: String? = null,
    val serverNow: String? = null
)
