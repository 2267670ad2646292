/*
 * Immutable call screen state; defaults describe no call: unmuted, on the earpiece, with earpiece
 * and speaker available.
 */
package com.pelbero.android.call

import com.pelbero.android.network.CallDto

internal data class CallUiState(
    val call: CallDto? = null,
    val status: String = "",
    val muted: Boolean = false,
    val route: AudioRoute = AudioRoute.EARPIECE,
    val availableRoutes: Set<AudioRoute> = setOf(AudioRoute.EARPIECE, AudioRoute.SPEAKER),
    val connectedAtMs: Long? = null,
    val error: String? = null,
)
