package com.pelbero.android.call

/**
 * Reports to the server that media is connected for the call.
 */
internal suspend fun CallManager.sendMediaConnected(id: String) {
    // A wire string; the server must recognise this exact action name.
    repository.callAction(id, "media_connected")
}
