/*
 * Exposes ChatViewModel.deleteMessage as a (String, Boolean) callback, passing the message id and
 * forEveryone flag unchanged.
 */
package com.pelbero.android.navigation

import com.pelbero.android.ui.state.ChatViewModel

internal class ChatDeleteMessage(private val viewModel: ChatViewModel) : (String, Boolean) -> Unit {
    override fun invoke(messageId: String, forEveryone: Boolean) {
        viewModel.deleteMessage(messageId, forEveryone)
    }
}
