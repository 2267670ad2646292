/*
 * Exposes ChatViewModel.sendMedia as a callback and hands the prepared media, the optional
 * reply-to message id and the onSuccess callback to the view model unchanged.
 */
package com.pelbero.android.navigation

import com.pelbero.android.media.PreparedMedia
import com.pelbero.android.ui.state.ChatViewModel

internal class ChatSendMedia(private val viewModel: ChatViewModel) : (PreparedMedia, String?, () -> Unit) -> Unit {
    override fun invoke(media: PreparedMedia, replyToMessageId: String?, onSuccess: () -> Unit) {
        viewModel.sendMedia(media, replyToMessageId, onSuccess)
    }
}
