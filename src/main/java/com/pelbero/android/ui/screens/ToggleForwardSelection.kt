/*
 * Adds or removes one conversation's id in the forward selection.
 */
package com.pelbero.android.ui.screens

import androidx.compose.runtime.MutableState
import com.pelbero.android.network.ConversationDto

internal fun toggleForwardSelection(selected: Boolean, conversation: ConversationDto, forwardSelection: MutableState<Set<String>>) {
    // The flag, not the set, decides: true removes the id, false adds it, and a new set is
    // assigned.
    forwardSelection.value = if (selected) forwardSelection.value - conversation.id else forwardSelection.value + conversation.id
}
