/*
 * Drives the app's voice calls end to end against a peer account that calls, rings, cancels and
 * signals through the server, while Robolectric plays the part of audio, media and services. The
 * helpers read call state from the server as the peer and poll until a condition holds. They also
 * take the CallActivity and IncomingCallService intents out of the shadow application's start
 * queues, and every read empties those queues. Robolectric starts no service on its own, so ring()
 * builds IncomingCallService from the captured intent and keeps the ringtone player it creates.
 * The ToneTrack shadow records how many short samples each AudioTrack writes, so a test can tell
 * the calling tone from ringback by buffer length.
 */
package com.pelbero.android.calls

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import com.pelbero.android.call.CallActivity
import com.pelbero.android.call.IncomingCallService
import com.pelbero.android.support.AppTest
import com.pelbero.android.support.Peer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

/** Robolectric's AudioTrack takes no short samples; this one does and keeps what was written. */
@Implements(AudioTrack::class)
class ToneTrack : ShadowAudioTrack() {
    /**
     * Robolectric binds this to the AudioTrack the shadow belongs to, so each recorded write names
     * its track and a test can check that track's play state.
     */
    @field:RealObject lateinit var track: AudioTrack

    /**
     * Returning size reports every requested sample as written. The track and the sample count go
     * into the shared list, and nothing is played.
     */
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int =
        size.also { written += track to size }

    /**
     * Static, so it gathers writes from every AudioTrack in the process and outlives each test; a
     * test that reads it clears it first. The copy-on-write list lets writes from other threads
     * run while the test reads.
     */
    companion object { val written = CopyOnWriteArrayList<Pair<AudioTrack, Int>>() }
}

/**
 * Every AudioTrack built in these tests gets the ToneTrack shadow.
 */
@Config(shadows = [ToneTrack::class])
class CallJobsTest : AppTest() {
    private val me = Peer.create("Ann")
    private val bea = Peer.create("Bea")
    private val conversation = Peer.befriend(bea, me)
    /**
     * Set by the create listener that ring() installs and null until then, which is why the tests
     * that ring use !!.
     */
    private var ringtone: MediaPlayer? = null

    /**
     * Asks the server as the peer, so it checks what the server recorded rather than what the app
     * shows.
     */
    private fun state(id: String) = bea.send("GET", "v1/calls/$id").getString("state")
    private fun awaitState(id: String, state: String, seconds: Long = 20) = waitUntil(seconds) { state(id) == state }
    /**
     * Starts a call from the peer into the shared conversation and returns the server's call id.
     */
    private fun beaCalls() = bea.send("POST", "v1/conversations/$conversation/calls").getString("id")
    /**
     * The app's current call, or null once it has none; tests wait for null to know the app has
     * let a call go.
     */
    private fun call() = container.calls.state.value.call

    /**
     * Empties every activity start queued on the shadow application and returns the last one aimed
     * at CallActivity, or null. Because reading empties the queue, a later call sees only the
     * starts made since.
     */
    private fun startedCallScreen(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }
        .lastOrNull { it.component?.className == CallActivity::class.java.name }

    /** Runs the ringing service as Android would once the app asked for it; returns its notification. */
    private fun ring(): Notification {
        // Registers the default ringtone URI with ShadowMediaPlayer, so a player given that source
        // can be prepared and played instead of being refused.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo())
        // Fires for every MediaPlayer made from now on; the last one becomes ringtone.
        ShadowMediaPlayer.setCreateListener { player, _ -> ringtone = player }
        var intent: Intent? = null
        // Each poll empties the started-service queue and keeps the last IncomingCallService
        // start. The assignment inside the lambda carries the intent out of waitUntil.
        waitUntil { intent = generateSequence { shadowOf(app).nextStartedService }.lastOrNull { it.component?.className == IncomingCallService::class.java.name }; intent != null }
        // Robolectric records a service start but runs nothing, so the service is created here and
        // given its start command with the app's own intent.
        Robolectric.buildService(IncomingCallService::class.java, intent).create().startCommand(0, 1)
        // single() fails unless the service posted exactly one notification.
        return notifications().single()
    }

    /** The app in front rings for Bea's call on its call screen. */
    private fun ringInFront(): Pair<String, CallActivity> {
        signIn(me)
        launch()
        val id = beaCalls()
        // The app, while in front, starts CallActivity itself when the call arrives. The test
        // waits for that start and then launches the activity from the same intent.
        var screen: Intent? = null
        waitUntil { screen = startedCallScreen(); screen != null }
        lateinit var activity: CallActivity
        // onActivity hands out the instance so tests can check isFinishing later.
        launch<CallActivity>(screen!!).onActivity { activity = it }
        return id to activity
    }

    @Test
    fun placeCallFromChatPlaysTonesAndBannerLeadsBack() { // job 28, cancel of job 30
        // The list is static and shared, so earlier writes are cleared before exact lists are
        // compared.
        ToneTrack.written.clear()
        // Connected so the peer can receive the incoming-call event awaited below.
        bea.connect()
        signIn(me)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        waitForText("Bea")
        tap("Bea")
        click("Call")
        val id = bea.awaitEvent("call:incoming").getString("id")
        // Exactly one buffer so far: the calling tone has been written and ringback has not
        // started.
        waitUntil { ToneTrack.written.map { it.second } == listOf(48_000) } // the calling tone's 3 s cadence
        // The peer reports ringing, which moves the call to RINGING, where ringback replaces the
        // calling tone.
        bea.send("POST", "v1/calls/$id/ringing")
        // Ringback's 4 s cadence, playing once written.
        waitUntil {
            // The second buffer, of 64 000 samples, is ringback. Its track, the last one written,
            // must be playing and not just filled.
            ToneTrack.written.map { it.second } == listOf(48_000, 64_000) &&
                ToneTrack.written.last().first.playState == AudioTrack.PLAYSTATE_PLAYING
        }
        // Discards the call-screen starts made so far, so the next read sees only the start the
        // banner tap makes.
        startedCallScreen()
        tap("Call ringing · Tap to return")
        // Robolectric does not run started activities, so the one the banner started is launched
        // by hand.
        launch<CallActivity>(startedCallScreen()!!)
        waitForText("Cancel call")
        tap("Cancel call")
        // The cancel must reach the server; after that the app drops the call and stops the
        // ringback track.
        awaitState(id, "CANCELLED")
        waitUntil { call() == null }
        assertTrue(ToneTrack.written.last().first.playState != AudioTrack.PLAYSTATE_PLAYING)
    }

    @Test
    fun incomingCallBySocketRingsOnTheCallScreen() { // job 29, cancel of job 30
        val (id, screen) = ringInFront()
        val notification = ring()
        waitForText("Incoming voice call")
        compose.onNodeWithText("Answer").assertExists()
        // The notification title is the caller's display name.
        assertEquals("Bea", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(ringtone!!.isPlaying)
        // RINGING on the server shows the app told the caller it was ringing.
        awaitState(id, "RINGING")
        bea.send("POST", "v1/calls/$id/cancel")
        // waitForIdle inside the poll lets Compose settle on each try before the activity and the
        // notification are checked.
        waitUntil { compose.waitForIdle(); screen.isFinishing && notifications().isEmpty() }
        assertTrue(!ringtone!!.isPlaying)
    }

    @Test
    fun aCallCancelledBeforeItsRingingServiceRunsStopsIt() { // job 29, cancel of job 30
        // The ringing service's start is seen here but the service is never built, so on cancel
        // the app itself has to stop it.
        signIn(me)
        val id = beaCalls()
        waitUntil { generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == IncomingCallService::class.java.name } }
        bea.send("POST", "v1/calls/$id/cancel")
        waitUntil { call() == null }
        // Stopping a service that never ran still appears in the shadow's stopped-service queue.
        assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component?.className == IncomingCallService::class.java.name })
    }

    @Test
    fun incomingCallByPushRingsAndDeclinesFromTheNotification() { // job 29, decline of job 30
        signIn(me)
        // With the realtime socket down, a push is the only way the call can reach the app.
        container.realtime.disconnect()
        // Gives the app a push token; the wait below checks that the app registered it with the
        // server.
        messaging.onNewToken("fcm-token-calls")
        waitUntil { pushTokens(me).length() == 1 }
        val id = beaCalls()
        deliverPushes(me)
        val notification = ring()
        assertEquals("Incoming voice call", notification.extras.getString(Notification.EXTRA_TEXT))
        // A full-screen intent lets the notification bring up the call screen, and the ringtone
        // must already be playing.
        assertTrue(notification.fullScreenIntent != null && ringtone!!.isPlaying)
        awaitState(id, "RINGING")
        // Fires the Decline action's PendingIntent, as a tap on that notification button would.
        notification.actions.first { it.title == "Decline" }.actionIntent.send()
        awaitState(id, "DECLINED")
        waitUntil { call() == null && notifications().isEmpty() }
    }

    @Test
    fun answerMuteSwitchRoutesAndEnd() { // job 30
        // Nothing here completes the media connection, so after Answer the call stays in
        // CONNECTING until it is ended.
        val (id, screen) = ringInFront()
        ring()
        waitForText("Answer")
        tap("Answer")
        awaitState(id, "CONNECTING")
        // Answering must stop the ringtone and remove the ringing notification.
        waitUntil { notifications().isEmpty() && !ringtone!!.isPlaying }
        waitForText("Mute")
        tap("Mute")
        waitForText("Unmute")
        val audio = app.getSystemService(AudioManager::class.java)
        // The audio manager is in communication mode while the call lasts; ending the call must
        // bring back MODE_NORMAL.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        val types = listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET)
        // One change notice once all are in: the shadow hands out its own list, which the app reads off the main thread.
        types.forEachIndexed { i, type -> shadowOf(audio).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), i == types.lastIndex) }
        waitUntil { audio.communicationDevice?.type == AudioDeviceInfo.TYPE_WIRED_HEADSET } // a headset wins
        // Each label selects its own device. Starting from the headset, every tap moves to a
        // different route, so each wait proves the tap took effect.
        for ((label, type) in listOf("Bluetooth" to AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Speaker" to AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Phone" to AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) {
            waitForText(label)
            tap(label)
            waitUntil { audio.communicationDevice?.type == type }
        }
        tap("End call")
        awaitState(id, "ENDED")
        // The screen must finish and the app's call must clear before the audio mode is checked.
        waitUntil { compose.waitForIdle(); call() == null && screen.isFinishing }
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    /** Bea's call that this account answered before the app (re)started. */
    private fun answeredBeforeStart() = beaCalls().also { me.send("POST", "v1/calls/$it/accept") }

    /**
     * Posts a signal as the peer. The eventId is built from the kind and the call id, so each kind
     * has one event id per call.
     */
    private fun signal(id: String, kind: String, payload: JSONObject) =
        bea.send("POST", "v1/call-signals/$id", JSONObject().put("eventId", "$kind-$id").put("kind", kind).put("payload", payload))

    @Test
    fun recoveredCallSignalsThroughTheServerAndConnects() { // job 31
        bea.connect()
        // The call is accepted on the server before the app signs in, so the app can only learn of
        // it by recovering it.
        val id = answeredBeforeStart()
        // A minimal SDP offer with a single audio line, posted while the app is still signed out.
        signal(id, "OFFER", JSONObject().put("type", "offer").put("sdp", "v=0\r\ns=-\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"))
        signIn(me) // recovers the server's active call and fetches the offer it missed
        val heard = mutableMapOf<String, JSONObject>() // the candidate may overtake the answer
        // Signals are stored by kind, so a repeated kind overwrites the earlier one. The loop ends
        // once both an answer and a candidate have arrived, in either order.
        while (heard.keys != setOf("ANSWER", "ICE")) bea.awaitEvent("call:signal").let { heard[it.getString("kind")] = it.getJSONObject("payload") }
        assertEquals("answer", heard["ANSWER"]!!.getString("type"))
        assertTrue(heard["ANSWER"]!!.getString("sdp").startsWith("v=0") && heard["ICE"]!!.getString("candidate").startsWith("candidate:"))
        // The peer's host candidate on the loopback address; with it the app's connection reaches
        // CONNECTED.
        signal(id, "ICE", JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"))
        awaitState(id, "CONNECTED")
        waitUntil { call()?.state == "CONNECTED" }
        val proximity = ShadowPowerManager.getLatestWakeLock() // held on the earpiece of a connected call
        assertTrue(proximity.isHeld)
        // Hangs up through the app's call component directly instead of the screen.
        container.calls.hangUp(id, "test")
        awaitState(id, "ENDED")
        // Ending the call must release the proximity lock.
        waitUntil { !proximity.isHeld }
    }

    @Test
    fun watchdogEndsACallThatNeverConnects() { // job 31
        // The peer never connects or sends an offer, so the recovered call cannot move past
        // CONNECTING.
        val id = answeredBeforeStart()
        signIn(me)
        waitUntil { call()?.state == "CONNECTING" }
        // The app's watchdog waits 30 s; the server would only fail the call after 60 s.
        awaitState(id, "ENDED", seconds = 45)
        // After the watchdog ends the call on the server, the app clears it as well.
        waitUntil { call() == null }
    }
}
