/*
 * Checks the pure rules behind calls as plain functions of state strings, routes and DTOs, so no
 * Android runtime is involved. Each test sweeps one rule across its cases: answering and starting
 * the outgoing peer, terminal states, which single tone plays, proximity, audio routing, the
 * connection watchdog, queued signal handling and the history line for a call message.
 */
package com.pelbero.android.calls

import com.pelbero.android.call.AudioRoute.BLUETOOTH
import com.pelbero.android.call.AudioRoute.EARPIECE
import com.pelbero.android.call.AudioRoute.SPEAKER
import com.pelbero.android.call.AudioRoute.WIRED
import com.pelbero.android.call.CallHistoryPresentation
import com.pelbero.android.call.IceLastOrder
import com.pelbero.android.call.canAnswerCall
import com.pelbero.android.call.defaultCallRoute
import com.pelbero.android.call.isTerminalCallState
import com.pelbero.android.call.routeAfterDevicesChanged
import com.pelbero.android.call.shouldFireCallWatchdog
import com.pelbero.android.call.shouldPlayCallingTone
import com.pelbero.android.call.shouldPlayIncomingRingtone
import com.pelbero.android.call.shouldPlayRingback
import com.pelbero.android.call.shouldStartOutgoingPeer
import com.pelbero.android.call.shouldUseProximity
import com.pelbero.android.call.synchronizedAdd
import com.pelbero.android.network.CallDto
import com.pelbero.android.network.CallSignalDto
import com.pelbero.android.network.PublicUserDto
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CallRulesTest {
    /**
     * The four non-terminal states, reused to sweep each rule across a live call.
     */
    private val live = listOf("CALLING", "RINGING", "CONNECTING", "CONNECTED")

    @Test
    fun answeringPeerStartAndTerminalStates() {
        // Answering needs three things: the first flag set, an incoming direction and RINGING.
        // Taking away any one of them refuses.
        assertTrue(canAnswerCall(true, "RINGING", "INCOMING"))
        assertFalse(canAnswerCall(false, "RINGING", "INCOMING"))
        assertFalse(canAnswerCall(true, "RINGING", "OUTGOING"))
        assertFalse(canAnswerCall(true, "CONNECTING", "INCOMING"))
        // For an outgoing call the peer starts only in RINGING and CONNECTING, not while still
        // CALLING and not once CONNECTED.
        assertEquals(listOf("RINGING", "CONNECTING"), live.filter { shouldStartOutgoingPeer(true, it, "OUTGOING") })
        assertFalse(shouldStartOutgoingPeer(true, "CONNECTING", "INCOMING") || shouldStartOutgoingPeer(false, "RINGING", "OUTGOING"))
        // Eight terminal states; none of the live ones counts as terminal.
        assertTrue(listOf("ENDED", "DECLINED", "CANCELLED", "MISSED", "UNANSWERED", "BUSY", "FAILED", "UNAVAILABLE").all(::isTerminalCallState))
        assertTrue(live.none(::isTerminalCallState))
    }

    @Test
    fun oneToneAtATimeAndProximityOnlyOnTheEarpieceOfAConnectedCall() {
        // Collects the calling-tone, ringback and ringtone answers in that order, so each case
        // shows that at most one tone is on.
        val tones = { state: String, direction: String ->
            listOf(shouldPlayCallingTone(state, direction), shouldPlayRingback(state, direction), shouldPlayIncomingRingtone(state, direction))
        }
        // The calling tone plays for CALLING outgoing, ringback for RINGING outgoing and the
        // ringtone for RINGING incoming; CONNECTED plays none.
        assertEquals(listOf(true, false, false), tones("CALLING", "OUTGOING"))
        assertEquals(listOf(false, true, false), tones("RINGING", "OUTGOING"))
        assertEquals(listOf(false, false, true), tones("RINGING", "INCOMING"))
        assertEquals(listOf(false, false, false), tones("CONNECTED", "OUTGOING"))
        // Proximity needs both a CONNECTED call and the earpiece. A null state, meaning no call,
        // gives false.
        assertTrue(shouldUseProximity("CONNECTED", EARPIECE))
        assertFalse(shouldUseProximity("CONNECTED", SPEAKER) || shouldUseProximity("RINGING", EARPIECE) || shouldUseProximity(null, EARPIECE))
    }

    @Test
    fun routesPreferWiredThenBluetoothAndFollowDevices() {
        // With every route present, the default ranks WIRED first, then BLUETOOTH, then EARPIECE,
        // then SPEAKER.
        assertEquals(WIRED, defaultCallRoute(setOf(SPEAKER, EARPIECE, BLUETOOTH, WIRED)))
        assertEquals(BLUETOOTH, defaultCallRoute(setOf(SPEAKER, EARPIECE, BLUETOOTH)))
        assertEquals(EARPIECE, defaultCallRoute(setOf(SPEAKER, EARPIECE)))
        assertEquals(SPEAKER, defaultCallRoute(setOf(SPEAKER)))
        // The function sees only the current route and the devices now present. A wired or
        // Bluetooth device takes over when it ranks above the current route; otherwise the current
        // route stays while it is present.
        assertEquals(WIRED, routeAfterDevicesChanged(BLUETOOTH, setOf(SPEAKER, BLUETOOTH, WIRED))) // plugged in
        assertEquals(BLUETOOTH, routeAfterDevicesChanged(SPEAKER, setOf(SPEAKER, EARPIECE, BLUETOOTH)))
        assertEquals(SPEAKER, routeAfterDevicesChanged(SPEAKER, setOf(SPEAKER, EARPIECE))) // the person's choice stays
        assertEquals(WIRED, routeAfterDevicesChanged(WIRED, setOf(SPEAKER, BLUETOOTH, WIRED)))
        // When the current route is gone, the default among what remains is used: the earpiece, or
        // the speaker if nothing else is left.
        assertEquals(EARPIECE, routeAfterDevicesChanged(BLUETOOTH, setOf(SPEAKER, EARPIECE))) // unpaired
        assertEquals(SPEAKER, routeAfterDevicesChanged(EARPIECE, setOf(SPEAKER)))
    }

    @Test
    fun watchdogFiresOnlyForTheSameCallStillConnecting() {
        val user = PublicUserDto("u", "U", "u")
        // CONNECTING with no connectedAt, so only the first case below fires.
        val call = CallDto("c", "k", "CONNECTING", 3, "OUTGOING", user, user, "2024-01-01T00:00:00Z", expiresAt = "2024-01-01T00:01:00Z")
        // The watchdog fires only when a call is present, its id matches, the two counts are
        // equal, the flag is false, the state is CONNECTING and connectedAt is unset. Each later
        // line breaks exactly one of these.
        assertTrue(shouldFireCallWatchdog(call, "c", 2, 2, false))
        assertFalse(shouldFireCallWatchdog(null, "c", 2, 2, false))
        assertFalse(shouldFireCallWatchdog(call, "other", 2, 2, false))
        assertFalse(shouldFireCallWatchdog(call, "c", 3, 2, false)) // a newer attempt
        assertFalse(shouldFireCallWatchdog(call, "c", 2, 2, true))
        assertFalse(shouldFireCallWatchdog(call.copy(state = "CONNECTED"), "c", 2, 2, false))
        assertFalse(shouldFireCallWatchdog(call.copy(connectedAt = "2024-01-01T00:00:05Z"), "c", 2, 2, false))
    }

    @Test
    fun queuedSignalsKeepOneOfEachEventAndCandidatesGoLast() {
        val signal = { id: String, kind: String -> CallSignalDto("c", id, kind, emptyMap()) }
        // In the next line, it inside repeat is the repeat index, so all four threads add the same
        // ids e0 to e199. Those 800 adds must leave one of each.
        val queue = mutableListOf<CallSignalDto>()
        (1..4).map { thread { repeat(200) { queue.synchronizedAdd(signal("e$it", "ICE")) } } }.forEach { it.join() }
        // Each of the 200 ids is kept exactly once, and no entry is lost to concurrent adds.
        assertEquals((0 until 200).map { "e$it" }.toSet(), queue.map { it.eventId }.toSet())
        assertEquals(200, queue.size)
        // ICE sorts after every other kind, and sortedWith is stable, so OFFER 2 and ANSWER 4 keep
        // their order ahead of ICE 1 and ICE 3.
        val sorted = listOf(signal("1", "ICE"), signal("2", "OFFER"), signal("3", "ICE"), signal("4", "ANSWER")).sortedWith(IceLastOrder())
        assertEquals(listOf("2", "4", "1", "3"), sorted.map { it.eventId })
    }

    @Test
    fun callHistoryText() {
        // The third argument is the viewer's id, so a caller of "me" means the viewer placed the
        // call.
        val text = { json: String?, caller: String -> CallHistoryPresentation.text(json, caller, "me") }
        // Missing or unparsable JSON falls back to the plain label.
        assertEquals("Voice call", text(null, "me"))
        assertEquals("Voice call", text("{not json", "bea"))
        // 125000 ms is 2 min 5 s, shown as 02:05. The result is matched in upper or lower case.
        assertEquals("Voice call · 02:05", text("""{"type":"audio_call","result":"ENDED","durationMs":125000}""", "me"))
        // 3600000 ms stays in minutes as 60:00 instead of rolling over into hours.
        assertEquals("Voice call · 60:00", text("""{"type":"audio_call","result":"ended","durationMs":3600000}""", "bea"))
        // A zero duration shows no time.
        assertEquals("Voice call", text("""{"type":"audio_call","result":"ended","durationMs":0}""", "me"))
        // A missed call from the other side is labelled missed; a declined call that the viewer
        // placed reads as not reached.
        assertEquals("Missed voice call", text("""{"type":"audio_call","result":"missed","durationMs":0}""", "bea"))
        assertEquals("Couldn’t reach user", text("""{"type":"audio_call","result":"declined"}""", "me"))
        // A call the other side cancelled also counts as missed for the viewer.
        assertTrue(CallHistoryPresentation.forMessage("""{"type":"audio_call","result":"cancelled"}""", "bea", "me").missed)
    }
}
