/*
 * A no-argument callback that retries one message by its client id, skipping messages without one.
 */
package com.pelbero.android.ui.screens

import com.pelbero.android.network.MessageDto

internal class RetryMessageAction(
    private val message: MessageDto,
    private val onRetryMessage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        message.clientMessageId?.let(onRetryMessage)
    }
}
