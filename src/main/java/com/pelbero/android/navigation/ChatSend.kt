/*
 * Exposes ChatViewModel.send as a callback that takes the text, an optional reply-to message id
 * and an onSuccess callback.
 */
package com.pelbero.android.navigation

import com.pelbero.android.ui.state.ChatViewModel

internal class ChatSend(private val viewModel: ChatViewModel) : (String, String?, () -> Unit) -> Unit {
    override fun invoke(text: String, replyToMessageId: String?, onSuccess: () -> Unit) {
        viewModel.send(text, replyToMessageId, onSuccess)
    }
}
