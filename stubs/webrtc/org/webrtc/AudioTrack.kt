// Stand-in for the native WebRTC engine (org.webrtc), which cannot load here (Robolectric on a
// desktop JVM): only the classes and members CallManager calls, with plain behaviour.
package org.webrtc

/** The local microphone track; no media flows, so muting has nothing to silence. */
class AudioTrack internal constructor() {
    /**
     * Ignores enable and always returns true.
     */
    fun setEnabled(enable: Boolean): Boolean = true
}
