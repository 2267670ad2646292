/*
 * Display data for one call history row, plus the icon description text.
 */
package com.pelbero.android.call

data class CallHistoryUi(
    val title: String,
    val direction: CallHistoryDirection,
    val duration: String? = null,
    val missed: Boolean = false,
    val failed: Boolean = false,
    val video: Boolean = false
) {
    /**
     * missed wins over failed, which wins over direction; video swaps the word voice for video.
     */
    val iconDescription: String get() {
        val kind = if (video) "video" else "voice"
        return when {
            missed -> "Missed incoming $kind call"
            failed -> "Failed outgoing $kind call"
            direction == CallHistoryDirection.INCOMING -> "Incoming $kind call"
            else -> "Outgoing $kind call"
        }
    }
}
