/*
 * Reacts to foreground visibility changes by deciding whether this chat may publish read state,
 * reconciling reads once on each change from ineligible to eligible and idling presence whenever
 * it is not eligible.
 */
package com.pelbero.android.ui.state

import com.pelbero.android.ForegroundVisibility
import com.pelbero.android.canPublishRead

import kotlinx.coroutines.flow.FlowCollector

internal class ReadVisibilityCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<ForegroundVisibility> {
    override suspend fun emit(visibility: ForegroundVisibility) {
        val eligible = canPublishRead(
            viewModel.conversationId,
            viewModel.composedConversationId,
            visibility,
        )
        if (eligible && !viewModel.readEligible) viewModel.reconcileReadOnce()
        if (!eligible) viewModel.presencePublisher.idle()
        // Stored last so the next emission compares against this value.
        viewModel.readEligible = eligible
    }
}
