/*
 * A no-argument callback that makes its message the current action target by writing it into
 * shared state.
 */
package com.pelbero.android.ui.screens

import androidx.compose.runtime.MutableState

import com.pelbero.android.network.MessageDto

internal class SelectActionMessageAction(
    private val message: MessageDto,
    private val actionMessage: MutableState<MessageDto?>,
) : () -> Unit {
    override fun invoke() {
        actionMessage.value = message
    }
}
