// Stand-in for the native WebRTC engine (org.webrtc), which cannot load here (Robolectric on a
// desktop JVM): only the classes and members CallManager calls, with plain behaviour.
package org.webrtc

/** No constraint is read by the stand-in. */
class MediaConstraints
