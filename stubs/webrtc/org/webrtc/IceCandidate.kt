// Stand-in for the native WebRTC engine (org.webrtc), which cannot load here (Robolectric on a
// desktop JVM): only the classes and members CallManager calls, with plain behaviour.
package org.webrtc

/**
 * Lacks the real class's serverUrl field.
 */
class IceCandidate(
    @JvmField val sdpMid: String?,
    @JvmField val sdpMLineIndex: Int,
    @JvmField val sdp: String,
)
