/*
 * Username value plus an optional time string for the next allowed change.
 */
package com.pelbero.android.network

data class ChatIdDto(
    val value: String,
    val changeEligibleAt: String? = null
)
