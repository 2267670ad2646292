/*
 * Posts the requested receipt state for a message; submitReceipt wraps the raw response.
 */
package com.pelbero.android.data

import com.pelbero.android.network.ReceiptBody
import com.pelbero.android.network.ReceiptResponse
import retrofit2.Response

suspend fun ChatRepository.postReceipt(
    messageId: String,
    requestedState: String,
): Response<ReceiptResponse> = api.receipt(messageId, ReceiptBody(requestedState))
