package com.pelbero.android.call

/**
 * Call record parsed from a message's JSON body; any missing field stays null.
 */
data class CallHistoryPayload(val type: String? = null, val result: String? = null, val durationMs: Long? = null)
