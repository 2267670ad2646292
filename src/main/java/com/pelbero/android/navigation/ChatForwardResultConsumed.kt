/*
 * Exposes ChatViewModel.forwardResultConsumed as a plain () -> Unit callback.
 */
package com.pelbero.android.navigation

import com.pelbero.android.ui.state.ChatViewModel

internal class ChatForwardResultConsumed(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.forwardResultConsumed()
}
