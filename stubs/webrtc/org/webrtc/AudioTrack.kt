// Stand-in for the native WebRTC engine (org.webrtc), which cannot load here (Robolectric on a
// desktop JVM): only the classes and members CallManager calls, with plain behaviour.
package org.webrtc

/** The local microphone track; a disabled track sends silence (mute). */
class AudioTrack internal constructor() {
    @Volatile
    private var enabled = true

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    fun enabled(): Boolean = enabled
}
