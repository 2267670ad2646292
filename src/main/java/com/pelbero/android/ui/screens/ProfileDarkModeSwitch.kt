/*
 * Binds a switch to a caller-owned boolean state, and toggling it writes the new value back into
 * that state.
 */
package com.pelbero.android.ui.screens

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ProfileDarkModeSwitch(darkMode: MutableState<Boolean>) {
    Switch(checked = darkMode.value, onCheckedChange = { darkMode.value = it })
}
