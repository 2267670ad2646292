/*
 * Exposes ChatViewModel.forwardMessages as a callback that takes the target conversations and the
 * one message to forward, and passes both through unchanged.
 */
package com.pelbero.android.navigation

import com.pelbero.android.network.ConversationDto
import com.pelbero.android.network.MessageDto
import com.pelbero.android.ui.state.ChatViewModel

internal class ChatForwardMessages(private val viewModel: ChatViewModel) : (List<ConversationDto>, MessageDto) -> Unit {
    override fun invoke(conversations: List<ConversationDto>, message: MessageDto) {
        viewModel.forwardMessages(conversations, message)
    }
}
