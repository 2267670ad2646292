/*
 * Adapts ConversationsViewModel.deleteConversation into a (String) -> Unit, so deletion can be
 * passed around as a function value.
 */
package com.pelbero.android.navigation

import com.pelbero.android.ui.state.ConversationsViewModel

internal class DeleteConversationAction(private val viewModel: ConversationsViewModel) : (String) -> Unit {
    override fun invoke(id: String) = viewModel.deleteConversation(id)
}
