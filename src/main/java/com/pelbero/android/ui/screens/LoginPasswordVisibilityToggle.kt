/*
 * Connects PasswordVisibilityIcon to the login password's visibility state. The remembered toggle
 * flips the caller's MutableState, so the caller sees the change.
 */
package com.pelbero.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LoginPasswordVisibilityToggle(passwordVisible: MutableState<Boolean>) {
    PasswordVisibilityIcon(
        visible = passwordVisible.value,
        onToggle = remember(passwordVisible) { { passwordVisible.value = !passwordVisible.value } },
    )
}
