/*
 * Supplies the chat top bar's two action buttons inside the caller's row. The call button's click
 * handler comes from ConnectedChatCallPermission, and the button is disabled while the chat is
 * blocked. The overflow button raises the shared menu flag. The caller owns the permission and
 * rationale state, which this code only passes through.
 */
package com.pelbero.android.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbero.android.ui.state.ChatUiState

// Top bar actions of the connected chat: the call button and the overflow menu button.
@Suppress("LongParameterList")
@Composable
internal fun RowScope.ConnectedChatTopBarContent(
    context: Context,
    currentOnCall: State<() -> Unit>,
    callPermissionRequested: MutableState<Boolean>,
    callMicrophonePermission:
        ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    state: ChatUiState,
    callPermissionRationale: MutableState<String?>,
    menu: MutableState<Boolean>,
) {
    // Remembered so that recompositions reuse one handler. It is rebuilt only when the context,
    // call callback holder, requested flag or launcher changes, not when the rationale state
    // changes.
    val onCallClick: () -> Unit =
        remember(context, currentOnCall, callPermissionRequested, callMicrophonePermission) {
            ConnectedChatCallPermission(
                callMicrophonePermission,
                context,
                currentOnCall,
                callPermissionRequested,
                callPermissionRationale,
            )
        }
    // Fixed 48dp touch target; while state.blocked is true the button ignores clicks.
    IconButton(
        onCallClick,
        modifier = Modifier.size(48.dp),
        enabled = !state.blocked,
    ) {
        Icon(Icons.Filled.Call, contentDescription = "Call")
    }
    val onMenuClick: () -> Unit =
        remember {
            {
                // Only ever sets the flag to true; clearing it is left to whoever owns the menu
                // state.
                menu.value = true
            }
        }
    IconButton(onClick = onMenuClick) {
        Icon(Icons.Filled.MoreVert, contentDescription = "More options")
    }
}
