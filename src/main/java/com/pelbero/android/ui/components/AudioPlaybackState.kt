/*
 * Snapshot of voice playback; with all defaults, nothing is loaded.
 */
package com.pelbero.android.ui.components

internal data class AudioPlaybackState(val messageId: String? = null, val isPlaying: Boolean = false, val error: String? = null)
