// Stand-in for the native WebRTC engine (org.webrtc), which cannot load here (Robolectric on a
// desktop JVM): only the classes and members CallManager calls, with plain behaviour.
package org.webrtc

/** Only named by PeerConnection.Observer; the stand-in never reports a stream. */
class MediaStream internal constructor()
