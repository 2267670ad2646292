package com.pelbero.android.call

/**
 * Cleans up a call after a local SDP description fails to be created.
 */
internal suspend fun CallManager.cleanupAfterSdpCreateFailure(id: String) {
    // A failed local description ends the whole call; nothing is retried.
    cleanup(id)
}
