/*
 * Shows one action for the missing microphone permission during calls. If the permanent-denial
 * flag is set, the button opens the system settings page for this app; otherwise it asks for
 * RECORD_AUDIO again through the supplied launcher. Both paths first clear the denied flag, and
 * the launcher's own callback handles the result.
 */
package com.pelbero.android.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ConnectedChatPermissionButtons(
    private val context: Context,
    private val callMicrophonePermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val callPermissionPermanentlyDenied: MutableState<Boolean>,
    private val callPermissionDenied: MutableState<Boolean>,
) {
    @Composable
    fun Render() {
        if (callPermissionPermanentlyDenied.value) {
            // The details-settings intent targets this app through a package URI built from the
            // context's package name, because the system dialog can no longer be shown.
            val onClick = remember(context) { { callPermissionDenied.value = false; context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))) } }
            TextButton(onClick = onClick, content = { Text("Settings") })
        } else {
            // Clearing the flag before launching hides the denied state while the request is
            // pending.
            val onClick = remember(callMicrophonePermission) { { callPermissionDenied.value = false; callMicrophonePermission.launch(arrayOf(Manifest.permission.RECORD_AUDIO)) } }
            TextButton(onClick = onClick, content = { Text("Grant") })
        }
    }
}
