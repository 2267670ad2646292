/*
 * Connects PasswordVisibilityIcon to the linking password's visibility flag. The toggle lambda,
 * remembered per state object, flips that flag.
 */
package com.pelbero.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LoginLinkingPasswordVisibilityToggle(linkingPasswordVisible: MutableState<Boolean>) {
    PasswordVisibilityIcon(
        visible = linkingPasswordVisible.value,
        onToggle = remember(linkingPasswordVisible) { { linkingPasswordVisible.value = !linkingPasswordVisible.value } },
    )
}
