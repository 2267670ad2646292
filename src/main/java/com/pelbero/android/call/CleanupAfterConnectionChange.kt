package com.pelbero.android.call

/**
 * Cleans up a call after a connection-state change.
 */
internal suspend fun CallManager.cleanupAfterConnectionChange(id: String) {
    // Same cleanup as the SDP failure paths, limited to this call id.
    cleanup(id)
}
