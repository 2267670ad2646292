/*
 * Runs at most one voice call on this device at a time: it follows the server's call states, plays
 * tones, routes audio, and drives a WebRTC peer connection whose offer, answer and ICE signals
 * pass through the repository. Each public entry point launches onto a single-threaded scope, so
 * peer, the signal queues, the finished set and the generation counters are changed by one task at
 * a time, though tasks can interleave at suspending repository calls. Server states go through
 * sync, which drops older versions, starts media and the peer, and sends terminal states to
 * cleanup. Signals that come too early wait in pendingSignals until an SDP observer reports a
 * stage through event and advance drains them. cleanup resets every per-call field, so the next
 * call starts from empty state.
 */
package com.pelbero.android.call

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.pelbero.android.data.AppResult
import com.pelbero.android.data.ChatRepository
import com.pelbero.android.network.CallDto
import com.pelbero.android.network.CallSignalDto
import com.pelbero.android.network.CallSignalRequest
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription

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
 * The outgoing side hears the calling tone while the state is CALLING and the ringback once the
 * server reports RINGING.
 */
fun shouldPlayCallingTone(state: String, direction: String): Boolean =
    state == "CALLING" && direction == "OUTGOING"
/**
 * The incoming ringtone is for RINGING only, so an incoming call still in CALLING does not ring by
 * this rule.
 */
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
 * A newly plugged wired device takes over, Bluetooth takes over unless a wired device is in use,
 * and otherwise the current route stays while it exists; for example, EARPIECE with {EARPIECE,
 * SPEAKER, BLUETOOTH} gives BLUETOOTH, and SPEAKER with {EARPIECE, SPEAKER} stays SPEAKER.
 */
fun routeAfterDevicesChanged(current: AudioRoute, available: Set<AudioRoute>): AudioRoute =
    when {
        AudioRoute.WIRED in available && current != AudioRoute.WIRED -> AudioRoute.WIRED
        AudioRoute.BLUETOOTH in available && current !in setOf(AudioRoute.WIRED, AudioRoute.BLUETOOTH) -> AudioRoute.BLUETOOTH
        // Reached only when no wired device is available and the current route is not one that
        // must yield; a route that disappeared falls back to the default order.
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
 * Locks on the list itself, the same monitor that attach, drainSignals and cleanup hold, so
 * queueing and draining never interleave.
 */
internal fun MutableList<CallSignalDto>.synchronizedAdd(signal: CallSignalDto) {
    // Adds the signal unless one with the same event id is already queued.
    synchronized(this) {
        // Duplicates are judged by eventId only, so a signal brought by both the socket and
        // fetchMissedSignals is queued once.
        if (!any { it.eventId == signal.eventId }) add(signal)
    }
}

/**
 * The one voice call of the app: it follows the server's state of the call (CallDto.version orders
 * the states), rings, plays the tones, routes the audio, runs the peer connection and passes its
 * signals through the server. Its work runs one task at a time on [scope].
 */
class CallManager(
    private val application: Application,
    internal val repository: ChatRepository,
) {
    /**
     * A one-at-a-time view of the IO pool; every launch on scope runs on it, which is what keeps
     * the manager's plain mutable fields consistent.
     */
    private val dispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failing launch from cancelling the scope and all later call work.
     */
    internal val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val mutableState = MutableStateFlow(CallUiState())
    internal val state: StateFlow<CallUiState> = mutableState.asStateFlow()

    /**
     * Device changes reach audioDevicesChanged, which moves the work onto scope before touching
     * state.
     */
    private val router = CallAudioRouter(
        application.getSystemService(Context.AUDIO_SERVICE) as AudioManager,
        AudioDevicesCallback(this),
    )
    private val power = application.getSystemService(Context.POWER_SERVICE) as PowerManager
    /**
     * Created on first use in updateProximity and reused afterwards, so acquire and release always
     * act on the same lock.
     */
    private var proximity: PowerManager.WakeLock? = null

    /**
     * initialize must run before the builder; being lazy, the engine only loads when supported or
     * startPeer first touches it, and an exception leaves the value unset.
     */
    private val factory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(application).createInitializationOptions(),
        )
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    /** False when the WebRTC engine cannot start on this device; such a call cannot be answered. */
    internal val supported: Boolean by lazy { runCatching { factory }.isSuccess }

    private var peer: Peer? = null
    /**
     * The call id whose ICE servers are being fetched; it stops a second startPeer from building
     * another peer during that suspension.
     */
    private var startingPeer: String? = null

    /** Signals that came before the peer connection or its remote description; see synchronizedAdd. */
    private val pendingSignals = mutableListOf<CallSignalDto>()
    /**
     * Event ids already applied to the current peer; cleared in attach and cleanup, because they
     * only hold within one call.
     */
    private val handledSignals = mutableSetOf<String>()
    /**
     * The eventId of the last fetched signal, passed to callSignals so a fetch returns only newer
     * signals; null asks from the start.
     */
    private var signalCursor: String? = null

    /** Calls this device has finished with; late states and the active list must not bring them back. */
    private val finished = mutableSetOf<String>()

    /** A server state that arrived for a call this device is still placing. */
    private var unclaimed: CallDto? = null
    /**
     * The call for which the router and the foreground service were started; it makes startMedia
     * run once per call however often sync reaches it.
     */
    private var mediaCallId: String? = null
    /**
     * Raised by attach and cleanup, so work begun for one attempt can tell when the call has
     * changed under it.
     */
    private var generation = 0L
    /**
     * The generation already armed; starting at -1 lets the first armWatchdog of any generation
     * through.
     */
    private var watchdogGeneration = -1L

    /**
     * Written by callActivityVisible and read by isCallActivityVisible without going through
     * scope, hence volatile.
     */
    @Volatile
    private var visibleCallActivity: String? = null

    /**
     * Keeps the connection and the source to dispose in cleanup, and the track for setMuted.
     */
    private class Peer(
        val callId: String,
        val outgoing: Boolean,
        val connection: PeerConnection,
        val source: AudioSource,
        val track: AudioTrack,
    ) {
        /**
         * Set when a remote offer or answer is applied; until then receive queues ICE candidates.
         */
        var remoteSet = false
    }

    /**
     * While any call exists, a new one is not placed: the screen of the current call is shown.
     */
    fun startOutgoing(conversationId: String) {
        if (state.value.call != null) {
            returnToCurrentCall()
            return
        }
        scope.launch {
            when (val result = repository.startCall(conversationId)) {
                // No call screen is open yet to show the error on.
                is AppResult.Failure -> Handler(Looper.getMainLooper()).post {
                    Toast.makeText(application, result.message, Toast.LENGTH_LONG).show()
                }
                is AppResult.Success -> {
                    val call = result.value
                    // attach comes first so the screen, media and sync all find this call in
                    // state.
                    attach(call)
                    openCallActivity(call)
                    startMedia(call)
                    sync(call)
                    // A state that onServerState received for this id before startCall returned is
                    // applied now; sync skips it if its version is older.
                    unclaimed?.takeIf { it.id == call.id }?.let { sync(it) }
                    unclaimed = null
                }
            }
        }
    }

    /**
     * Work runs on scope, so the caller is not blocked by the notification or the ringing
     * acknowledgement.
     */
    fun onIncoming(call: CallDto, source: String) {
        scope.launch { adopt(call, source) }
    }

    /**
     * The fetch runs in the caller's context, and adopt is moved onto the single-thread dispatcher
     * so the state change stays confined to it.
     */
    suspend fun restoreIncomingNow(callId: String, source: String) {
        when (val result = repository.call(callId)) {
            is AppResult.Success -> withContext(dispatcher) { adopt(result.value, source) }
            is AppResult.Failure ->
                CallDiagnostics.record(application, "call_restore_failed", callId, "source=$source code=${result.code}")
        }
    }

    /**
     * A state for another call while one is current is dropped; with no current call, a ringing
     * incoming one is adopted and anything else is kept for startOutgoing to claim.
     */
    fun onServerState(call: CallDto) {
        scope.launch {
            val current = state.value.call
            when {
                current?.id == call.id -> sync(call)
                current == null && call.direction == "INCOMING" && call.state in RINGING_STATES -> adopt(call, "socket_state")
                // Only the latest such state is kept; an earlier one is overwritten.
                current == null -> unclaimed = call
            }
        }
    }

    fun reconcile(callId: String, source: String) {
        scope.launch {
            restoreIncomingNow(callId, source)
            fetchMissedSignals(callId)
        }
    }

    /**
     * A failed activeCalls request ends the pass with nothing changed.
     */
    fun reconcileActive(reason: String) {
        scope.launch {
            val active = (repository.activeCalls() as? AppResult.Success)?.value ?: return@launch
            val current = state.value.call
            if (current != null && active.none { it.id == current.id }) {
                // No longer active on the server: its final state says how it ended.
                (repository.call(current.id) as? AppResult.Success)?.let { sync(it.value) }
            }
            (active.firstOrNull { it.id == current?.id } ?: active.firstOrNull { it.id !in finished })
                ?.let { adopt(it, reason) }
            // Runs after adoption, so it can apply to a call taken up in this same pass.
            state.value.call?.let { fetchMissedSignals(it.id) }
        }
    }

    /** After start-up or sign-in: the server's active calls are the ones to carry on. */
    fun recover() = reconcileActive("recover")

    fun onSignal(signal: CallSignalDto) {
        scope.launch { receive(signal) }
    }

    /**
     * A call not yet in state, for example after the process started from a notification, is
     * fetched before the checks.
     */
    fun answer(callId: String, source: String) {
        scope.launch {
            if (state.value.call?.id != callId) restoreIncomingNow(callId, source)
            val call = state.value.call?.takeIf { it.id == callId } ?: return@launch
            // Leaves without a request when WebRTC is unsupported or the call has moved past
            // ringing.
            if (!canAnswerCall(supported, call.state, call.direction)) return@launch
            CallNotifications.cancelIncoming(application, callId, "answered")
            when (val result = repository.callAction(callId, "accept", source)) {
                is AppResult.Success -> sync(result.value)
                is AppResult.Failure -> mutableState.update { it.copy(error = result.message) }
            }
        }
    }

    /** Decline, cancel or end, whichever the call's state calls for. */
    fun hangUp(callId: String, source: String) {
        scope.launch {
            // Falls back to the server's copy, so a call that is not current can still be declined
            // or ended.
            val call = state.value.call?.takeIf { it.id == callId }
                ?: (repository.call(callId) as? AppResult.Success)?.value
            if (call != null && !isTerminalCallState(call.state)) {
                // For example, INCOMING in RINGING gives decline, OUTGOING in CALLING gives
                // cancel, and CONNECTED in either direction gives end.
                val ringing = call.state in RINGING_STATES
                val action = when {
                    ringing && call.direction == "INCOMING" -> "decline"
                    ringing -> "cancel"
                    else -> "end"
                }
                when (val result = repository.callAction(callId, action, source)) {
                    is AppResult.Success -> sync(result.value)
                    is AppResult.Failure ->
                        CallDiagnostics.record(application, "call_${action}_failed", callId, "code=${result.code}")
                }
            }
            // Ended here even when the server could not be told.
            if (callId !in finished) cleanup(callId)
        }
    }

    fun setMuted(muted: Boolean) {
        scope.launch {
            // muted is also kept in state, so a peer created later starts its track with the same
            // setting.
            peer?.track?.setEnabled(!muted)
            mutableState.update { it.copy(muted = muted) }
        }
    }

    fun selectRoute(route: AudioRoute) {
        scope.launch {
            // The state changes only if the router accepted the route, but proximity is checked
            // again either way.
            if (router.select(route)) mutableState.update { it.copy(route = route) }
            updateProximity()
        }
    }

    internal fun audioDevicesChanged() {
        scope.launch {
            val available = router.availableRoutes()
            val route = routeAfterDevicesChanged(state.value.route, available)
            // select is only tried when the route changes, so an unchanged device set issues no
            // routing call.
            val selected = route != state.value.route && router.select(route)
            mutableState.update { it.copy(availableRoutes = available, route = if (selected) route else it.route) }
            updateProximity()
        }
    }

    fun returnToCurrentCall() {
        state.value.call?.let(::openCallActivity)
    }

    fun isCallActivityVisible(callId: String): Boolean = visibleCallActivity == callId

    internal fun callActivityVisible(callId: String?, visible: Boolean) {
        // Hiding clears only the same id, so a late hide from an older screen cannot clear a newer
        // one's visibility.
        if (visible) visibleCallActivity = callId else if (visibleCallActivity == callId) visibleCallActivity = null
    }

    /** Records a stage of the call and takes the step that follows it. */
    internal fun event(stage: String, id: String) {
        // The record is written on the caller's thread at once; the step itself is queued on
        // scope.
        CallDiagnostics.record(application, "call_$stage", id)
        scope.launch { advance(stage, id) }
    }

    internal suspend fun cleanup(id: String) {
        // Marked finished before the current-call check, so even a cleanup that leaves state alone
        // stops adopt and reconcileActive from bringing this id back.
        finished += id
        CallNotifications.cancelCall(application, id)
        CallTones.stopAll(application, id)
        val current = state.value.call
        // A late cleanup for another call leaves the current one alone.
        if (current != null && current.id != id) return
        // Makes any watchdog armed for this attempt stand down, since it compares against this
        // counter.
        generation++
        peer?.let {
            // The connection is disposed before the audio source that feeds its track.
            it.connection.dispose()
            it.source.dispose()
        }
        peer = null
        startingPeer = null
        synchronized(pendingSignals) { pendingSignals.clear() }
        handledSignals.clear()
        signalCursor = null
        router.stop()
        mediaCallId = null
        application.stopService(Intent(application, CallForegroundService::class.java))
        // Resetting to a blank state lets the next call be placed or adopted, since both require
        // no current call.
        mutableState.value = CallUiState()
        // With no call in state, shouldUseProximity is false and a held lock is released.
        updateProximity()
        CallDiagnostics.record(application, "call_cleanup", id)
    }

    private fun attach(call: CallDto) {
        generation++
        synchronized(pendingSignals) { pendingSignals.removeAll { it.callId != call.id } }
        handledSignals.clear()
        signalCursor = null
        mutableState.value = CallUiState(call = call, status = statusFor(call))
    }

    /** Takes up a call this device did not place: it rings, or (after a restart) carries on. */
    private suspend fun adopt(call: CallDto, source: String) {
        val current = state.value.call
        if (current != null) {
            if (current.id == call.id) sync(call)
            return
        }
        // A call already over, or one this device finished, is not taken up again.
        if (isTerminalCallState(call.state) || call.id in finished) return
        attach(call)
        CallDiagnostics.record(application, "call_adopted", call.id, "source=$source state=${call.state}")
        // A ringing incoming call only rings and waits for answer; any other state means the call
        // was already under way, so media starts at once.
        if (call.direction == "INCOMING" && call.state in RINGING_STATES) {
            CallNotifications.showIncoming(application, call)
            sync(call)
            // The ringing acknowledgement is sent only once; a call that already carries the
            // timestamp is not acknowledged again.
            if (call.ringingAcknowledgedAt == null) {
                (repository.callAction(call.id, "ringing", source) as? AppResult.Success)?.let { sync(it.value) }
            }
        } else {
            startMedia(call)
            sync(call)
        }
    }

    /** Brings the local call to the server's state of it. */
    private suspend fun sync(call: CallDto) {
        val previous = state.value.call ?: return
        // Older versions are ignored and equal ones applied again; for example, with version 5
        // shown, a late version 4 is dropped.
        if (previous.id != call.id || call.version < previous.version) return
        if (isTerminalCallState(call.state)) {
            cleanup(call.id)
            return
        }
        mutableState.update {
            // connectedAtMs keeps its old value when the server copy gives no connectedAt.
            it.copy(call = call, status = statusFor(call), connectedAtMs = connectedAtMs(call) ?: it.connectedAtMs)
        }
        when {
            shouldPlayCallingTone(call.state, call.direction) -> CallTones.startCalling()
            shouldPlayRingback(call.state, call.direction) -> CallTones.startRingback()
            else -> CallTones.stopOutgoingProgress()
        }
        if (call.state in ANSWERED_STATES) startMedia(call)
        if (call.state == "CONNECTING") armWatchdog(call)
        updateProximity()
        // The outgoing side builds its peer as soon as the callee rings, so the offer is ready
        // early; the incoming side waits until the call is answered.
        if (
            shouldStartOutgoingPeer(supported, call.state, call.direction) ||
            (call.direction == "INCOMING" && call.state in ANSWERED_STATES)
        ) {
            startPeer(call)
        }
    }

    /** Audio routing and the ongoing-call service: from dialling, or from answering. */
    private fun startMedia(call: CallDto) {
        // A later sync for the same call does not restart the router or the service.
        if (mediaCallId == call.id) return
        mediaCallId = call.id
        router.start()
        val available = router.availableRoutes()
        val route = defaultCallRoute(available)
        // The route goes into state only if the router accepted it.
        val selected = router.select(route)
        mutableState.update { it.copy(availableRoutes = available, route = if (selected) route else it.route) }
        ContextCompat.startForegroundService(
            application,
            Intent(application, CallForegroundService::class.java)
                .putExtra(CallForegroundService.EXTRA_CALL_ID, call.id),
        )
    }

    private fun openCallActivity(call: CallDto) {
        // The role extra tells the screen which side of the call this device is on.
        application.startActivity(
            CallNotifications.callActivityIntent(application, call.id, autoAccept = false)
                .putExtra("role", if (call.direction == "OUTGOING") "caller" else "callee")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private fun armWatchdog(call: CallDto) {
        // One timer per generation: repeated CONNECTING states for the same attempt do not stack
        // timers.
        val expected = generation
        if (watchdogGeneration == expected) return
        watchdogGeneration = expected
        scope.launch {
            delay(CONNECT_WATCHDOG_MS)
            // Fires only if, 30 seconds later, the same call in the same generation is still
            // CONNECTING, has no connectedAt and is not finished; for example, armed at generation
            // 3, a cleanup that raises it to 4 stops it.
            if (shouldFireCallWatchdog(state.value.call, call.id, generation, expected, call.id in finished)) {
                CallDiagnostics.record(application, "call_watchdog_fired", call.id)
                repository.callAction(call.id, "end", "watchdog")
                cleanup(call.id)
            }
        }
    }

    private fun updateProximity() {
        val wanted = shouldUseProximity(state.value.call?.state, state.value.route)
        val lock = proximity
            ?: power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "charlo:call_proximity")
                .also { proximity = it }
        // The lock is acquired or released only when that changes its held state, so repeated
        // calls stay balanced.
        if (wanted && !lock.isHeld) lock.acquire() else if (!wanted && lock.isHeld) lock.release()
    }

    private suspend fun startPeer(call: CallDto) {
        // No-ops when this call already has a peer, is already starting one, or the engine failed
        // to load.
        if (peer?.callId == call.id || startingPeer == call.id || !supported) return
        startingPeer = call.id
        // A failed fetch gives an empty server list, and the connection is still built.
        val servers = (repository.iceServers(call.id) as? AppResult.Success)?.value?.iceServers.orEmpty()
            .map { server ->
                PeerConnection.IceServer.builder(server.urls).apply {
                    server.username?.let { setUsername(it) }
                    server.credential?.let { setPassword(it) }
                }.createIceServer()
            }
        // The call may have ended while the servers were fetched.
        if (startingPeer != call.id || state.value.call?.id != call.id) return
        // Cleared before the peer is built; from here the peer field, not startingPeer, guards
        // against a second build.
        startingPeer = null
        val source = factory.createAudioSource(MediaConstraints())
        // The track starts muted if the user muted during ringing.
        val track = factory.createAudioTrack("audio0", source).apply { setEnabled(!state.value.muted) }
        val connection = factory.createPeerConnection(PeerConnection.RTCConfiguration(servers), PeerObserver(call.id))
        // Without a connection the source would be left undisposed, since only cleanup of a stored
        // peer disposes it.
        if (connection == null) {
            source.dispose()
            mutableState.update { it.copy(error = "Couldn't start the call audio") }
            return
        }
        connection.addTrack(track, listOf("stream0"))
        val started = Peer(call.id, call.direction == "OUTGOING", connection, source, track)
        peer = started
        CallDiagnostics.record(application, "call_peer_created", call.id, "iceServers=${servers.size}")
        // The offering side sends its offer, then applies any answer or candidates that arrived
        // before the peer existed.
        if (started.outgoing) {
            offer(started, "OFFER")
            drainSignals(started)
        } else {
            // The offer was posted while this side rang: fetch what the socket may not have brought.
            fetchMissedSignals(call.id)
        }
    }

    /**
     * kind is OFFER for the first offer and ICE_RESTART after a disconnect; the SDP callback runs
     * outside scope, so the send is launched onto it.
     */
    private fun offer(peer: Peer, kind: String) {
        peer.connection.createOffer(
            CallSdpObserver(this, peer.callId, "offer_created") { offer ->
                peer.connection.setLocalDescription(CallSdpObserver(this, peer.callId, "local_offer_set") {}, offer)
                scope.launch { sendSignal(peer.callId, kind, offer.toPayload()) }
            },
            MediaConstraints(),
        )
    }

    private suspend fun advance(stage: String, id: String) {
        // A stage reported for a peer that has since been replaced or cleaned up is ignored.
        val peer = peer?.takeIf { it.callId == id } ?: return
        when (stage) {
            "remote_offer_set" -> {
                peer.remoteSet = true
                peer.connection.createAnswer(
                    CallSdpObserver(this, id, "answer_created") { answer ->
                        peer.connection.setLocalDescription(CallSdpObserver(this, id, "local_answer_set") {}, answer)
                        scope.launch { sendSignal(id, "ANSWER", answer.toPayload()) }
                    },
                    MediaConstraints(),
                )
                // With the remote offer applied, queued candidates can now be added.
                drainSignals(peer)
            }
            "remote_answer_set" -> {
                peer.remoteSet = true
                drainSignals(peer)
            }
            "connection_connected" -> sendMediaConnected(id)
            // The offering side restarts ICE with a new offer, sent as ICE_RESTART.
            "connection_disconnected" -> if (peer.outgoing) {
                // Only the outgoing side restarts; the other side gets a new offer as an
                // ICE_RESTART signal and answers it.
                peer.connection.restartIce()
                offer(peer, "ICE_RESTART")
            }
            "connection_failed" -> {
                // The server is told first; cleanup then runs whether or not that request
                // succeeded.
                repository.callAction(id, "end", "connection_failed")
                cleanupAfterConnectionChange(id)
            }
        }
    }

    private fun receive(signal: CallSignalDto) {
        // A signal without a call id is taken to belong to the current call; with neither, it is
        // dropped.
        val id = signal.callId ?: state.value.call?.id ?: return
        if (signal.eventId in handledSignals) return
        val peer = peer?.takeIf { it.callId == id }
        // A candidate needs the remote description; everything needs the peer connection.
        if (peer == null || (signal.kind == "ICE" && !peer.remoteSet)) {
            // The id is filled in so drainSignals can select the queued signals for one peer.
            pendingSignals.synchronizedAdd(signal.copy(callId = id))
            return
        }
        // Marked handled before it is applied, so the same eventId, queued again or fetched again,
        // is skipped.
        handledSignals += signal.eventId
        val payload = signal.payload
        when (signal.kind) {
            "OFFER", "ICE_RESTART" -> peer.connection.setRemoteDescription(
                CallSdpObserver(this, id, "remote_offer_set") {},
                SessionDescription(SessionDescription.Type.OFFER, payload["sdp"] as? String ?: ""),
            )
            "ANSWER" -> peer.connection.setRemoteDescription(
                CallSdpObserver(this, id, "remote_answer_set") {},
                SessionDescription(SessionDescription.Type.ANSWER, payload["sdp"] as? String ?: ""),
            )
            // Gson reads the JSON number as a Double.
            "ICE" -> peer.connection.addIceCandidate(
                IceCandidate(
                    payload["sdpMid"] as? String,
                    (payload["sdpMLineIndex"] as? Number)?.toInt() ?: 0,
                    payload["candidate"] as? String ?: "",
                ),
            )
        }
    }

    /**
     * Ordering puts offers and answers before candidates, and a candidate drained before remoteSet
     * turns true is queued again by receive.
     */
    private fun drainSignals(peer: Peer) {
        val ready = synchronized(pendingSignals) {
            pendingSignals.filter { it.callId == peer.callId }
                .sortedWith(IceLastOrder())
                .also { pendingSignals.removeAll(it) }
        }
        // Applied outside the lock; receive may re-queue into the same list.
        ready.forEach(::receive)
    }

    /** Signals the socket did not bring, after the last one fetched. */
    private suspend fun fetchMissedSignals(id: String) {
        // Without a peer for this call nothing is fetched, and the cursor stays where it was.
        val peer = peer?.takeIf { it.callId == id } ?: return
        val signals = (repository.callSignals(id, signalCursor) as? AppResult.Success)?.value ?: return
        // The cursor moves to the last returned signal, so the next fetch starts after it.
        signals.lastOrNull()?.let { signalCursor = it.eventId }
        signals.forEach { pendingSignals.synchronizedAdd(it.copy(callId = id)) }
        drainSignals(peer)
    }

    /**
     * Each send gets a fresh UUID; a failure is only recorded, and the signal is not sent again.
     */
    private suspend fun sendSignal(id: String, kind: String, payload: Map<String, Any?>) {
        val result = repository.sendCallSignal(id, CallSignalRequest(UUID.randomUUID().toString(), kind, payload))
        if (result is AppResult.Failure) {
            CallDiagnostics.record(application, "call_signal_failed", id, "kind=$kind code=${result.code}")
        }
    }

    private fun SessionDescription.toPayload(): Map<String, Any?> =
        mapOf("type" to type.canonicalForm(), "sdp" to description)

    private inner class PeerObserver(private val id: String) : PeerConnection.Observer {
        // Each local candidate is sent as its own ICE signal as soon as WebRTC finds it.
        override fun onIceCandidate(candidate: IceCandidate) {
            val payload = mapOf(
                "sdpMid" to candidate.sdpMid,
                "sdpMLineIndex" to candidate.sdpMLineIndex,
                "candidate" to candidate.sdp,
            )
            scope.launch { sendSignal(id, "ICE", payload) }
        }

        // For example, CONNECTED becomes "connection_connected", which is one of the stage names
        // that advance handles.
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) =
            event("connection_${newState.name.lowercase()}", id)

        // ICE states are only recorded; the decisions follow onConnectionChange.
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) =
            CallDiagnostics.record(application, "call_ice_${newState.name.lowercase()}", id)

        // An audio call needs none of these: the remote track plays by itself.
        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(dataChannel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    private companion object {
        /**
         * How long a call may stay in CONNECTING before the watchdog ends it.
         */
        const val CONNECT_WATCHDOG_MS = 30_000L
        val RINGING_STATES = setOf("CALLING", "RINGING")
        val ANSWERED_STATES = setOf("CONNECTING", "CONNECTED")

        /**
         * The text shown on the call screen for each wire state; any state not listed reads as
         * ended.
         */
        fun statusFor(call: CallDto): String = when (call.state) {
            "CALLING" -> if (call.direction == "OUTGOING") "Calling…" else "Incoming voice call"
            "RINGING" -> if (call.direction == "OUTGOING") "Ringing…" else "Incoming voice call"
            "CONNECTING" -> "Connecting…"
            "CONNECTED" -> "Connected"
            else -> "Call ended"
        }

        /** The server's connectedAt on this device's clock, by the skew serverNow shows. */
        fun connectedAtMs(call: CallDto): Long? = runCatching {
            // runCatching is inline, so this return leaves connectedAtMs itself with null.
            val connectedAt = call.connectedAt ?: return null
            // For example, a device clock at 1_000_500 ms and a server now of 1_000_000 give a
            // skew of 500, so a connectedAt of 999_000 becomes 999_500; with no serverNow the skew
            // is 0, and a parse failure makes the result null.
            val skew = call.serverNow?.let { System.currentTimeMillis() - Instant.parse(it).toEpochMilli() } ?: 0L
            Instant.parse(connectedAt).toEpochMilli() + skew
        }.getOrNull()
    }
}
