/*
 * Holds a waveform's sample values, played fraction and two colours, so a DrawScope draw call can
 * pass them on to drawWaveform.
 */
package com.pelbero.android.ui.components

import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draw callback that forwards the captured drawing values to [drawWaveform]. */
internal class WaveformDrawer(
    private val values: FloatArray,
    private val playedFraction: Float,
    private val playedColor: Long,
    private val unplayedColor: Long
) : Function1<DrawScope, Unit> {
    /**
     * Each draw call passes the values held since construction, with the scope as the last
     * argument.
     */
    override fun invoke(scope: DrawScope): Unit = drawWaveform(
        values,
        playedFraction,
        playedColor,
        unplayedColor,
        scope
    )
}
