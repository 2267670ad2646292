/*
 * Shows the chat's snackbars by hosting the caller's SnackbarHostState.
 */
package com.pelbero.android.ui.screens

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun ConnectedChatSnackbar(state: SnackbarHostState) {
    SnackbarHost(hostState = state)
}
