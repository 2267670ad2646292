/*
 * Emoji-pick handler for the reaction bar that closes the bar and its action menu, then sends the
 * chosen emoji for this message.
 */
package com.pelbero.android.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

import com.pelbero.android.network.MessageDto

internal class ReactionSelectHandler(
    private val onReact: (String, String) -> Unit,
    private val message: MessageDto,
    private val actionMessage: MutableState<MessageDto?>,
    private val reactionBarBounds: MutableState<Rect?>
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        actionMessage.value = null
        reactionBarBounds.value = null
        // Arguments go as message id first, then emoji.
        onReact(message.id, emoji)
    }
}
