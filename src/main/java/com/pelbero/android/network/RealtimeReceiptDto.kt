package com.pelbero.android.network

/**
 * Receipt record naming a message, a user and a timestamp string.
 */
data class RealtimeReceiptDto(
    val messageId: String,
    val userId: String,
    val at: String,
)
