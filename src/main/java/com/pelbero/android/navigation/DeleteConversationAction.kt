package com.pelbero.android.navigation

import com.pelbero.android.ui.state.ConversationsViewModel

/**
 * Adapts deleteConversation to a (String) -> Unit callback taking the conversation id.
 */
internal class DeleteConversationAction(private val receiver: ConversationsViewModel) : (String) -> Unit {
    override fun invoke(id: String) = receiver.deleteConversation(id)
}
