package com.pelbero.android.network

/**
 * One user's receipt for a message; either timestamp may be null.
 */
data class ReceiptDto(
    val messageId: String,
    val userId: String,
    val state: String,
    val deliveredAt: String?,
    val readAt: String?,
)
