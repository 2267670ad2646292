/*
 * Turns WebRTC's SDP callbacks into manager steps for one call: a created description goes to ok,
 * a successful set becomes event with stage, and either failure launches that call's cleanup on
 * the manager's scope.
 */
package com.pelbero.android.call

import kotlinx.coroutines.launch
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** SdpObserver bound to one call id; failures clean up that call. */
internal class CallSdpObserver(
    private val manager: CallManager,
    private val id: String,
    private val stage: String,
    private val ok: (SessionDescription) -> Unit,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) { ok(sdp) }
    override fun onSetSuccess() { manager.event(stage, id) }
    override fun onCreateFailure(error: String) {
        manager.scope.launch { manager.cleanupAfterSdpCreateFailure(id) }
    }
    override fun onSetFailure(error: String) {
        manager.scope.launch { manager.cleanupAfterSdpSetFailure(id) }
    }
}
