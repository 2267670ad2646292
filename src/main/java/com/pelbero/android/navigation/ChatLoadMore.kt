/*
 * Exposes ChatViewModel.loadMore as a plain () -> Unit callback.
 */
package com.pelbero.android.navigation

import com.pelbero.android.ui.state.ChatViewModel

internal class ChatLoadMore(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMore()
}
