package com.pelbero.android.network

// ---- Read receipts ----
data class RealtimeReceiptDto(
    val messageId: String,
    val userId: String,
    val at: String,
)
