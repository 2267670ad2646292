package com.pelbero.android.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PresencePublisher(
    private val scope: CoroutineScope,
    private val publish: (String) -> Unit,
    private val inactivityMs: Long = 2000,
    private val refreshMs: Long = 3000,
) {
    private var state = "IDLE"
    // Bumped on every state change so that jobs launched for an older state stop acting.
    private var generation = 0L
    private var idleJob: Job? = null
    private var refreshJob: Job? = null

    @Synchronized fun typingActivity() {
        // Cancelling first means each call restarts the inactivity window, so typing stays on
        // until inactivityMs passes with no further call.
        idleJob?.cancel()
        if (state != "TYPING") transition("TYPING")
        val expected = generation
        idleJob = scope.launch {
            delay(inactivityMs)
            // A timer cancelled by newer typing while it waited for the lock must not act.
            synchronized(this@PresencePublisher) { if (isActive && generation == expected && state == "TYPING") transition("IDLE") }
        }
    }
    @Synchronized fun recordingStarted() = transition("RECORDING_AUDIO")
    @Synchronized fun idle() = transition("IDLE")
    /**
     * Resends the current state without restarting any timer. IDLE is never resent.
     */
    @Synchronized fun onReconnect() { if (state != "IDLE") publish(state) }

    @Synchronized private fun transition(next: String) {
        if (state == next) return
        state = next
        generation++
        val expected = generation
        idleJob?.cancel(); refreshJob?.cancel()
        publish(next)
        // Non-idle states are re-published periodically until the state changes.
        if (next != "IDLE") refreshJob = scope.launch {
            while (true) {
                delay(refreshMs)
                // Cancelling a job does not stop one already waiting for the lock, so this
                // generation check keeps an older loop from publishing.
                synchronized(this@PresencePublisher) { if (generation != expected || state != next) return@launch; publish(next) }
            }
        }
    }
}
