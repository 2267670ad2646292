// Stand-in for the native WebRTC engine (org.webrtc), which cannot load here (Robolectric on a
// desktop JVM): only the classes and members CallManager calls, with plain behaviour.
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    /**
     * Lacks the real PRANSWER and ROLLBACK types.
     */
    enum class Type {
        OFFER,
        ANSWER;

        fun canonicalForm(): String = name.lowercase()
    }
}
