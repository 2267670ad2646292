package com.pelbero.android.call

/**
 * Cleans up a call after a SDP description fails to be set.
 */
internal suspend fun CallManager.cleanupAfterSdpSetFailure(id: String) {
    // Any failed set, local or remote, ends the call here.
    cleanup(id)
}
