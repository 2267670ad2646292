package com.pelbero.android.call

import com.pelbero.android.network.CallDto
import com.pelbero.android.network.CallSignalDto

/**
 * Whether this call can be answered: calls must be supported and the call must be
 * a ringing incoming one.
 */
fun canAnswerCall(supported: Boolean, state: String, direction: String): Boolean =
    supported && state == "RINGING" && direction == "INCOMING"

/** Terminal call wire states. */
fun isTerminalCallState(state: String): Boolean =
    state in setOf("ENDED", "DECLINED", "CANCELLED", "MISSED", "UNANSWERED", "BUSY", "FAILED", "UNAVAILABLE")

/** Whether the outgoing side should start its peer connection. */
fun shouldStartOutgoingPeer(supported: Boolean, state: String, direction: String): Boolean =
    supported && direction == "OUTGOING" && state in setOf("RINGING", "CONNECTING")

/** Tone policy: ringback and calling tone on the outgoing side, ringtone on the incoming side. */
fun shouldPlayRingback(state: String, direction: String): Boolean =
    state == "RINGING" && direction == "OUTGOING"
/**
 * Each tone needs its own state and direction, so at most one tone check is true.
 */
fun shouldPlayCallingTone(state: String, direction: String): Boolean =
    state == "CALLING" && direction == "OUTGOING"
fun shouldPlayIncomingRingtone(state: String, direction: String): Boolean =
    state == "RINGING" && direction == "INCOMING"

/** Proximity-sensor policy: only matters on the earpiece route of a connected call. */
fun shouldUseProximity(state: String?, route: AudioRoute): Boolean =
    state == "CONNECTED" && route == AudioRoute.EARPIECE

/** Default routing preference among the available devices. */
fun defaultCallRoute(available: Set<AudioRoute>): AudioRoute =
    listOf(AudioRoute.WIRED, AudioRoute.BLUETOOTH, AudioRoute.EARPIECE, AudioRoute.SPEAKER)
        .first { it in available }

/**
 * Wired always wins; otherwise Bluetooth beats EARPIECE or SPEAKER, so SPEAKER with Bluetooth
 * available becomes BLUETOOTH.
 */
fun routeAfterDevicesChanged(current: AudioRoute, available: Set<AudioRoute>): AudioRoute =
    when {
        AudioRoute.WIRED in available && current != AudioRoute.WIRED -> AudioRoute.WIRED
        AudioRoute.BLUETOOTH in available && current !in setOf(AudioRoute.WIRED, AudioRoute.BLUETOOTH) -> AudioRoute.BLUETOOTH
        // Otherwise keep the current route if still present; the default's first() throws on an
        // empty set.
        current in available -> current
        else -> defaultCallRoute(available)
    }

/** Whether the connect watchdog should fire for this call attempt. */
fun shouldFireCallWatchdog(
    call: CallDto?,
    callId: String,
    generation: Long,
    expectedGeneration: Long,
    terminal: Boolean,
): Boolean =
    call != null && call.id == callId && generation == expectedGeneration &&
        call.state == "CONNECTING" && !terminal && call.connectedAt == null

/**
 * Locks on the list itself; other code touching it must hold the same lock.
 */
private fun MutableList<CallSignalDto>.synchronizedAdd(signal: CallSignalDto) {
    // Adds the signal unless one with the same event id is already queued.
    synchronized(this) {
        // Check and add share one lock, so two threads cannot both queue the same event id.
        if (!any { it.eventId == signal.eventId }) add(signal)
    }
}
