/*
 * Exposes ChatViewModel.setBlocked as a (Boolean) -> Unit callback that carries the requested
 * blocked state.
 */
package com.pelbero.android.navigation

import com.pelbero.android.ui.state.ChatViewModel

internal class ChatSetBlocked(private val viewModel: ChatViewModel) : (Boolean) -> Unit {
    override fun invoke(blocked: Boolean) {
        viewModel.setBlocked(blocked)
    }
}
