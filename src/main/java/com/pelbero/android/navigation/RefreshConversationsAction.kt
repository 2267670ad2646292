/*
 * Adapts ConversationsViewModel.refresh into a () -> Unit so it can be passed as a plain callback.
 */
package com.pelbero.android.navigation

import com.pelbero.android.ui.state.ConversationsViewModel

internal class RefreshConversationsAction(private val viewModel: ConversationsViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
