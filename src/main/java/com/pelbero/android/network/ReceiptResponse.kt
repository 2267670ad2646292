package com.pelbero.android.network

/**
 * Holds only a receipt state string, the same shape as ReceiptBody.
 */
data class ReceiptResponse(
    val state: String,
)
