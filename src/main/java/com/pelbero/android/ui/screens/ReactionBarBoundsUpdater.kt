/*
 * Layout callback that stores the reaction bar's bounds in root coordinates on each placement, so
 * the outside-tap handler can test taps against them.
 */
package com.pelbero.android.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class ReactionBarBoundsUpdater(
    private val reactionBarBounds: MutableState<Rect?>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        reactionBarBounds.value = coordinates.boundsInRoot()
    }
}
