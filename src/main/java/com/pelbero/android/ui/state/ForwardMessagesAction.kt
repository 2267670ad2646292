/*
 * Forwards one message to a list of conversations one after another, collecting the target ids
 * that succeeded and failed into a ForwardBatchResult that is published in the chat state. The
 * forwarding flag is raised before the loop and cleared after it.
 */
package com.pelbero.android.ui.state

import com.pelbero.android.data.AppResult
import com.pelbero.android.network.ConversationDto
import com.pelbero.android.network.MessageDto

internal class ForwardMessagesAction(
    private val targets: List<ConversationDto>,
    private val viewModel: ChatViewModel,
    private val message: MessageDto,
) {
    suspend fun run() {
        val uniqueTargets = uniqueForwardTargets(targets)
        viewModel.mutableState.value = viewModel.mutableState.value.copy(
            error = null,
            forwarding = true,
            forwardResult = null,
        )
        val succeeded = mutableListOf<String>()
        val failed = mutableListOf<String>()
        // Targets run sequentially, and one failure does not stop the rest.
        uniqueTargets.forEach { target ->
            val result = if (message.kind == "TEXT") {
                viewModel.forwardTextResult(target.id, message.text.orEmpty())
            } else {
                viewModel.container.repository.forwardMessage(message.id, target.id)
            }
            if (result is AppResult.Success) {
                succeeded += target.id
                viewModel.applyForwardTarget(result.value)
            } else {
                failed += target.id
            }
        }
        val result = ForwardBatchResult(succeeded, failed)
        // The notice joins the succeeded ids with ", ", so two successes a and b give forward-a,
        // b; with no successes it is null.
        viewModel.mutableState.value = viewModel.mutableState.value.copy(
            forwarding = false,
            forwardResult = result,
            notice = succeeded.takeIf(List<String>::isNotEmpty)?.let { "forward-${it.joinToString()}" },
        )
    }
}
