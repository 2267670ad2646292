/*
 * Draws a check-circle icon in the theme's primary colour to mark a chat id as available.
 */
package com.pelbero.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.pelbero.android.ui.state.ChatIdUiState

/** Trailing check-circle shown when the chosen chat id is available. */
@Composable
internal fun ChooseChatIdAvailableIcon(state: ChatIdUiState) {
    // available is nullable, and both false and null draw nothing, so the icon appears only for an
    // explicit true.
    if (state.available == true) {
        Icon(
            imageVector = Icons.Rounded.CheckCircle,
            contentDescription = "Available",
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
