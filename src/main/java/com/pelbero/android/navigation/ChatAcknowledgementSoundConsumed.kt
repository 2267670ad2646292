/*
 * Exposes ChatViewModel's acknowledgementSoundConsumed as a plain () -> Unit callback for screens.
 */
package com.pelbero.android.navigation

import com.pelbero.android.ui.state.ChatViewModel

internal class ChatAcknowledgementSoundConsumed(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.acknowledgementSoundConsumed()
}
