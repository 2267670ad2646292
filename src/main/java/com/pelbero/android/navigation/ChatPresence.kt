/*
 * Exposes ChatViewModel.presence as a (String) -> Unit callback that takes an id.
 */
package com.pelbero.android.navigation

import com.pelbero.android.ui.state.ChatViewModel

internal class ChatPresence(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(id: String) = viewModel.presence(id)
}
