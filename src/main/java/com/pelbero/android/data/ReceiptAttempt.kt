/*
 * Outcome of one receipt attempt: acknowledged with a state, retryable, or permanent.
 */
package com.pelbero.android.data

internal sealed interface ReceiptAttempt {
    data class Acknowledged(val state: String) : ReceiptAttempt
    data object RetryableFailure : ReceiptAttempt
    data object PermanentFailure : ReceiptAttempt
}
