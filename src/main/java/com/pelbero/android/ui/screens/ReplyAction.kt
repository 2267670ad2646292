/*
 * Click handler that marks this message as the reply target, replacing any earlier choice.
 */
package com.pelbero.android.ui.screens

import androidx.compose.runtime.MutableState

import com.pelbero.android.network.MessageDto

internal class ReplyAction(
    private val message: MessageDto,
    private val replyTo: MutableState<MessageDto?>
) : () -> Unit {
    override fun invoke() {
        replyTo.value = message
    }
}
