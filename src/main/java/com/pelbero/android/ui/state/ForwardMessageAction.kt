/*
 * Forwards one message to one conversation and writes the outcome into the chat view model's
 * state: a notice on success, an error on failure.
 */
package com.pelbero.android.ui.state

import com.pelbero.android.data.AppResult
import com.pelbero.android.network.MessageDto

internal class ForwardMessageAction(
    private val message: MessageDto,
    private val viewModel: ChatViewModel,
    private val targetConversationId: String,
) {
    suspend fun run() {
        // TEXT messages are resent as new text through the view model; every other kind goes
        // through the repository's forward call by message id.
        val result = if (message.kind == "TEXT") {
            viewModel.forwardTextResult(targetConversationId, message.text.orEmpty())
        } else {
            viewModel.container.repository.forwardMessage(message.id, targetConversationId)
        }

        when (result) {
            is AppResult.Success -> {
                viewModel.mutableState.value = viewModel.mutableState.value.copy(
                    error = null,
                    notice = "forward-${result.value.id}",
                )
            }
            is AppResult.Failure -> viewModel.mutableState.value =
                viewModel.mutableState.value.copy(error = result.message)
        }
    }
}
