/*
 * Click handler that asks for one message's reaction details by its id and stores the result for
 * display.
 */
package com.pelbero.android.ui.screens

import androidx.compose.runtime.MutableState

import com.pelbero.android.network.MessageDto
import com.pelbero.android.network.ReactionDetailsDto

internal class ReactionDetailsAction(
    private val onReactionDetails: (String, (ReactionDetailsDto) -> Unit) -> Unit,
    private val message: MessageDto,
    private val reactionDetails: MutableState<ReactionDetailsDto?>
) : () -> Unit {
    override fun invoke() {
        // State changes only if and when onReactionDetails invokes the callback.
        onReactionDetails(message.id) { reactionDetails.value = it }
    }
}
