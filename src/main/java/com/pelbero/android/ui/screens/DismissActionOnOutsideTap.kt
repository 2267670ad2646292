package com.pelbero.android.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed

import com.pelbero.android.network.MessageDto

/**
 * While an action message is shown, closes it on any tap outside the reaction bar
 * and swallows the rest of that gesture.
 */
suspend fun PointerInputScope.dismissActionOnOutsideTap(
    actionMessage: MutableState<MessageDto?>,
    chatContentBounds: MutableState<Rect?>,
    reactionBarBounds: MutableState<Rect?>
) {
    // Checked only on entry: with no action message shown, the handler returns and never watches
    // taps.
    if (actionMessage.value == null) return
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees the down before child elements, so consuming it here keeps
            // messages from reacting.
            val down = awaitPointerEvent(PointerEventPass.Initial)
                .changes.firstOrNull { it.changedToDownIgnoreConsumed() }
            if (down != null) {
                // Positions are local to the chat content; the bar bounds are in root coordinates.
                val pos = down.position + (chatContentBounds.value?.topLeft ?: Offset.Zero)
                // Missing bar bounds count as outside.
                val tappedInsideBar = reactionBarBounds.value?.contains(pos) == true
                if (!tappedInsideBar) {
                    down.consume()
                    actionMessage.value = null
                    reactionBarBounds.value = null
                }
                // Runs until every pointer lifts; for an outside tap each move and up is consumed
                // too, so no child sees the gesture.
                do {
                    val ev = awaitPointerEvent(PointerEventPass.Initial)
                    if (!tappedInsideBar) ev.changes.forEach { it.consume() }
                } while (ev.changes.any { it.pressed })
            }
        }
    }
}
