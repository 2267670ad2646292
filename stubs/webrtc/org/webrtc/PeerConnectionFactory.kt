// Stand-in for the native WebRTC engine (org.webrtc), which cannot load here (Robolectric on a
// desktop JVM): only the classes and members CallManager calls, with plain behaviour.
package org.webrtc

import android.content.Context

class PeerConnectionFactory internal constructor() {
    class InitializationOptions internal constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * Constraints are ignored.
     */
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack()

    /**
     * Never returns null here, unlike the real factory when creation fails.
     */
    fun createPeerConnection(
        rtcConfig: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? = PeerConnection(observer)

    companion object {
        // Nothing native to load.
        @JvmStatic
        fun initialize(options: InitializationOptions) = Unit

        @JvmStatic
        fun builder() = Builder()
    }
}
