/*
 * Holds message IDs from a receipt sync, with an empty list by default.
 */
package com.pelbero.android.network

data class ReceiptSyncResponse(val messageIds: List<String> = emptyList())
