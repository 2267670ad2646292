package com.pelbero.android.call

/**
 * Whether the viewer placed or received the call a history entry shows.
 */
enum class CallHistoryDirection { INCOMING, OUTGOING }
