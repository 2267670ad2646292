/*
 * Username availability answer, with an optional reason and suggested alternatives.
 */
package com.pelbero.android.network

data class ChatIdAvailabilityDto(
    val available: Boolean,
    val reason: String? = null,
    val suggestions: List<String>? = null
)
