/*
 * Exposes ChatViewModel.retryMessage as a callback that takes the id of the message to retry.
 */
package com.pelbero.android.navigation

import com.pelbero.android.ui.state.ChatViewModel

internal class ChatRetryMessage(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(messageId: String) {
        viewModel.retryMessage(messageId)
    }
}
