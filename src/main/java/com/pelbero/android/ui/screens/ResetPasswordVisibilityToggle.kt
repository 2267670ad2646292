/*
 * Connects PasswordVisibilityIcon to a caller-owned visibility flag for password reset, with a
 * remembered lambda that inverts it.
 */
package com.pelbero.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ResetPasswordVisibilityToggle(visible: MutableState<Boolean>) {
    PasswordVisibilityIcon(
        visible = visible.value,
        onToggle = remember(visible) { { visible.value = !visible.value } },
    )
}
