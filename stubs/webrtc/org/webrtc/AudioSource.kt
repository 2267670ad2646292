// Stand-in for the native WebRTC engine (org.webrtc), which cannot load here (Robolectric on a
// desktop JVM): only the classes and members CallManager calls, with plain behaviour.
package org.webrtc

/** Stands for the microphone; there is nothing to capture or release. */
class AudioSource internal constructor() {
    /**
     * Empty here; the real call frees the native source.
     */
    fun dispose() = Unit
}
