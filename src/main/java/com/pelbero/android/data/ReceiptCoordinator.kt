/*
 * Runs receipt requests one at a time behind a single mutex. A request is skipped when its message
 * is marked as permanently failed, or when its requested state does not outrank the state already
 * acknowledged. Requests that do go out are spaced at least RECEIPT_MIN_INTERVAL_MS apart, and
 * acknowledge() records states learned elsewhere so later submits can be skipped.
 */
package com.pelbero.android.data

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ReceiptCoordinator {
    private val mutex = Mutex()
    /**
     * Highest receiptRank state known per message id, raised only through acknowledgeLocked.
     */
    private val acknowledged = linkedMapOf<String, String>()
    private val permanentFailures = linkedSetOf<String>()
    private var lastRequestAt = 0L

    suspend fun submit(
        messageId: String,
        requestedState: String,
        knownState: String?,
        send: suspend () -> ReceiptAttempt
    ): AppResult<Unit> = mutex.withLock {
        acknowledgeLocked(messageId, knownState)
        if (messageId in permanentFailures || receiptRank(acknowledged[messageId]) >= receiptRank(requestedState)) {
            return@withLock AppResult.Success(Unit)
        }

        // Keep at least 125 ms between consecutive receipt requests.
        val waitMillis = (lastRequestAt + RECEIPT_MIN_INTERVAL_MS - SystemClock.elapsedRealtime()).coerceAtLeast(0)
        if (waitMillis > 0) delay(waitMillis)
        // The timestamp is taken before send, so a slow or failing send still spaces out the next
        // request.
        lastRequestAt = SystemClock.elapsedRealtime()

        when (val attempt = send()) {
            is ReceiptAttempt.Acknowledged -> {
                acknowledgeLocked(messageId, attempt.state)
                AppResult.Success(Unit)
            }
            // Reported as success so callers stop retrying; every later submit skips this message
            // until clear().
            ReceiptAttempt.PermanentFailure -> {
                permanentFailures += messageId
                acknowledged.remove(messageId)
                AppResult.Success(Unit)
            }
            ReceiptAttempt.RetryableFailure -> AppResult.Failure("Couldn’t update message status.")
        }
    }

    suspend fun acknowledge(messageId: String, state: String) = mutex.withLock {
        acknowledgeLocked(messageId, state)
    }

    suspend fun clear() = mutex.withLock {
        acknowledged.clear()
        permanentFailures.clear()
        lastRequestAt = 0
    }

    private fun acknowledgeLocked(messageId: String, state: String?) {
        if (state != null && receiptRank(state) > receiptRank(acknowledged[messageId])) {
            acknowledged[messageId] = state
        }
    }
}
