/*
 * Picks one hint line for a username field from the format check, the availability lookup state
 * and whether the name is unchanged.
 */
package com.pelbero.android.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelbero.android.ui.state.ProfileUiState

internal class UsernameHintText(
    private val usernameValid: Boolean,
    private val state: ProfileUiState,
    private val unchanged: Boolean,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = when {
                !usernameValid -> "Use 3–24 lowercase letters, numbers, or underscores"
                state.usernameChecking -> "Checking availability…"
                state.usernameAvailable == false -> "That username isn’t available"
                unchanged -> "Current username"
                state.usernameAvailable == true -> "Username is available"
                else -> "Username changes are limited to once every 30 days"
            },
        )
    }
}
