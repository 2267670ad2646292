/*
 * Click handler that closes a message's action menu and opens the emoji picker for that same
 * message instead.
 */
package com.pelbero.android.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

import com.pelbero.android.network.MessageDto

internal class OpenEmojiPickerAction(
    private val message: MessageDto,
    private val actionMessage: MutableState<MessageDto?>,
    private val reactionBarBounds: MutableState<Rect?>,
    private val emojiPickerMessage: MutableState<MessageDto?>
) : () -> Unit {
    override fun invoke() {
        // Both reaction-bar states are cleared before the picker is set, so the bar and picker
        // never show together.
        actionMessage.value = null
        reactionBarBounds.value = null
        emojiPickerMessage.value = message
    }
}
