package com.pelbero.android.network

/**
 * Single-field wrapper carrying a receipt state as a plain string.
 */
data class ReceiptBody(
    val state: String,
)
