package com.pelbero.android.ui.components

import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draw callback that forwards the captured drawing values to [renderDrawScope]. */
internal class MediaMessageBubbleLambda29(
    private val values: FloatArray,
    private val scale: Float,
    private val colorA: Long,
    private val colorB: Long
) : Function1<DrawScope, Unit> {
    /**
     * The captured values are passed through as they are, and the current draw scope always goes
     * last.
     */
    override fun invoke(scope: DrawScope): Unit = renderDrawScope(
        values,
        scale,
        colorA,
        colorB,
        scope
    )
}
