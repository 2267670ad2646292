/*
 * Groups server entries with optional expiry text and a configured flag that defaults to false.
 */
package com.pelbero.android.network

data class IceServersDto(
    val iceServers: List<IceServerDto>,
    val expiresAt: String? = null,
    val turnConfigured: Boolean = false,
)
