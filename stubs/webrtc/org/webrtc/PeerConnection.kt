// Stand-in for the native WebRTC engine (org.webrtc), which cannot load here (Robolectric on a
// desktop JVM): only the classes and members CallManager calls, with plain behaviour.
package org.webrtc

import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Completes offer/answer with an SDP text of its own, reports one host candidate once the local
 * description is set, and reports CONNECTED once both descriptions are set and a remote candidate
 * has been added. No media flows.
 */
class PeerConnection internal constructor(private val observer: Observer) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
    }

    /** The stand-in gathers only a host candidate, so no server's address or credentials are kept. */
    class IceServer internal constructor() {
        class Builder internal constructor() {
            fun setUsername(username: String) = this

            fun setPassword(password: String) = this

            fun createIceServer() = IceServer()
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>) = Builder()
        }
    }

    class RTCConfiguration(iceServers: List<IceServer>)

    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private var remoteCandidates = 0
    private var connected = false
    private var closed = false

    /**
     * Returns nothing, where the real method returns an RtpSender.
     */
    fun addTrack(track: AudioTrack, streamIds: List<String>) = Unit

    /**
     * Constraints are ignored, and onCreateFailure is never called.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        synchronized(this) {
            if (closed) return@execute
            localDescription = sdp
        }
        observer.onSetSuccess()
        // One host candidate per local description, as gathering on a single interface gives.
        val port = 40_000 + (UUID.randomUUID().leastSignificantBits and 0x3FFF).toInt()
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host"))
        connectIfReady()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        synchronized(this) {
            if (closed) return@execute
            remoteDescription = sdp
        }
        observer.onSetSuccess()
        connectIfReady()
    }

    /**
     * Accepted even before a remote description is set, where the real engine returns false.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        synchronized(this) {
            if (closed) return false
            remoteCandidates++
        }
        signaling.execute { connectIfReady() }
        return true
    }

    /** The next offer gathers anew; CONNECTED is reported again after the new exchange. */
    fun restartIce() = synchronized(this) {
        connected = false
        remoteCandidates = 0
    }

    /**
     * Only sets closed, after which later calls are ignored or return false; nothing native is
     * freed.
     */
    fun dispose() = synchronized(this) {
        closed = true
    }

    /**
     * Jumps straight to CONNECTED, without the signaling, gathering or CHECKING changes that the
     * real engine reports first.
     */
    private fun connectIfReady() {
        synchronized(this) {
            if (closed || connected || localDescription == null || remoteDescription == null || remoteCandidates == 0) return
            connected = true
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    private fun sdp(): String = listOf(
        "v=0",
        "o=- ${UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE} 2 IN IP4 127.0.0.1",
        "s=-",
        "t=0 0",
        "m=audio 9 UDP/TLS/RTP/SAVPF 111",
        "c=IN IP4 0.0.0.0",
        "a=mid:0",
        "a=sendrecv",
        "a=rtpmap:111 opus/48000/2",
    ).joinToString("\r\n", postfix = "\r\n")

    private companion object {
        // The engine's signaling thread: observers are called on it, never inside the caller's call.
        val signaling: ExecutorService = Executors.newSingleThreadExecutor { task ->
            Thread(task, "webrtc-signaling").apply { isDaemon = true }
        }
    }
}
