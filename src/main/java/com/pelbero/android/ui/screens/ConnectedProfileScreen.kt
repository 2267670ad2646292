/*
 * Builds the signed-in user's profile screen. The top level picks a loading, error or content view
 * from state.profile and state.loading. The content stacks the avatar, editable details, a
 * dark-mode switch, diagnostics, logout and account deletion. The screen keeps only local drafts,
 * a dialog flag and a pick error, and every change goes out through callbacks. Progress,
 * validation, saving and deletion flags are read back from ProfileUiState. Deleting the account
 * takes two steps in order: a re-verification that should leave state.deletionToken set, then the
 * delete call, which the dialog offers only once that token is present.
 */
package com.pelbero.android.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.pelbero.android.media.MediaPreparer
import com.pelbero.android.media.PreparedMedia
import com.pelbero.android.network.ProfileDto
import com.pelbero.android.ui.components.AppTextField
import com.pelbero.android.ui.components.EmptyState
import com.pelbero.android.ui.components.LoadingState
import com.pelbero.android.ui.components.PrimaryButton
import com.pelbero.android.ui.components.UserAvatar
import com.pelbero.android.ui.state.ProfileUiState
import com.pelbero.android.ui.state.normalizeProfileUsername
import com.pelbero.android.ui.state.validDisplayName
import com.pelbero.android.ui.state.validProfileUsername
import kotlinx.coroutines.launch

/**
 * The signed-in user's profile: picture, name and username, dark mode, call diagnostics, logging
 * out and deleting the account.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectedProfileScreen(
    state: ProfileUiState,
    accessToken: String,
    darkMode: MutableState<Boolean>,
    onBack: () -> Unit,
    onDisplayNameChange: (String) -> Unit,
    onCheckUsername: (String) -> Unit,
    onSaveProfile: (displayName: String, username: String, done: () -> Unit) -> Unit,
    onUploadAvatar: (PreparedMedia) -> Unit,
    onClearStatus: () -> Unit,
    onOpenCallDiagnostics: () -> Unit,
    onLogout: () -> Unit,
    onReauthenticateDeleteGoogle: (success: () -> Unit) -> Unit,
    onReauthenticateDelete: (password: String, success: () -> Unit) -> Unit,
    onDeleteAccount: () -> Unit,
) {
    Scaffold(
        topBar = { TopAppBar(title = { Text("Profile") }, navigationIcon = { ProfileBackButton(onBack) }) },
    ) { padding ->
        val profile = state.profile
        when {
            // The spinner shows only while no profile is held. Once a profile exists, a reload
            // with loading set keeps showing the content.
            profile == null && state.loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                LoadingState("Loading profile")
            }

            // With no profile and no load running, state.error becomes the subtitle, and it may be
            // null.
            profile == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                EmptyState(title = "Couldn’t load your profile", subtitle = state.error)
            }

            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 16.dp),
            ) {
                ProfileAvatar(profile, state, accessToken, onUploadAvatar)
                Spacer(Modifier.size(24.dp))
                ProfileDetails(profile, state, onDisplayNameChange, onCheckUsername, onSaveProfile, onClearStatus)
                Spacer(Modifier.size(24.dp))
                HorizontalDivider()
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Dark mode", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // darkMode is passed on as the caller's MutableState itself, not its current
                    // value.
                    ProfileDarkModeSwitch(darkMode)
                }
                OutlinedButton(onClick = onOpenCallDiagnostics, modifier = Modifier.fillMaxWidth()) { Text("Call diagnostics") }
                OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Log out") }
                // The delete button is always drawn here, and its dialog appears only after that
                // button sets the local open flag.
                DeleteAccount(profile, state, onClearStatus, onReauthenticateDeleteGoogle, onReauthenticateDelete, onDeleteAccount)
            }
        }
    }
}

@Composable
private fun ProfileAvatar(
    profile: ProfileDto,
    state: ProfileUiState,
    accessToken: String,
    onUploadAvatar: (PreparedMedia) -> Unit,
) {
    val context = LocalContext.current
    // The picker result callback is not a coroutine, so image preparation and the upload call are
    // launched in this scope. Leaving the composition cancels whatever it is still running.
    val scope = rememberCoroutineScope()
    // A picked image that can't be read never reaches the upload, so its error is kept here.
    var pickError by remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                // Cleared before each attempt, so an old error isn't shown next to a new upload.
                pickError = null
                try {
                    // An exception from preparing the image or from onUploadAvatar itself ends up
                    // in the catch below.
                    onUploadAvatar(MediaPreparer.image(context, uri, mirror = false))
                } catch (e: Exception) {
                    pickError = e.message ?: "Couldn’t read the image."
                }
            }
        }
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        UserAvatar(
            initials(profile.displayName),
            Modifier.size(96.dp),
            userId = profile.id,
            avatarUpdatedAt = profile.avatarUpdatedAt,
            token = accessToken,
        )
        val progress = state.uploadProgress
        // While state.uploadProgress is set, the bar takes the place of the Change photo button,
        // so no second pick can start mid-upload. The indicator reads the value as a fraction from
        // 0 to 1.
        if (progress != null) {
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
            Text("Uploading photo…", Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
        } else {
            TextButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                Text("Change photo")
            }
        }
        pickError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun ProfileDetails(
    profile: ProfileDto,
    state: ProfileUiState,
    onDisplayNameChange: (String) -> Unit,
    onCheckUsername: (String) -> Unit,
    onSaveProfile: (String, String, () -> Unit) -> Unit,
    onClearStatus: () -> Unit,
) {
    // Drafts start from the loaded profile and follow it when a save or reload changes it.
    var displayName by remember(profile.displayName) { mutableStateOf(profile.displayName) }
    // A null username starts as an empty draft.
    var username by remember(profile.username) { mutableStateOf(profile.username.orEmpty()) }
    AppTextField(
        displayName,
        {
            displayName = it
            onDisplayNameChange(it)
        },
        "Display name",
        leading = { Icon(Icons.Rounded.Person, null) },
    )
    Spacer(Modifier.size(14.dp))
    AppTextField(
        username,
        { value ->
            username = value.removePrefix("@").lowercase().filter { it.isLetterOrDigit() || it == '_' }.take(24)
            // Each edit asks for an availability check with the cleaned value, not the raw text.
            onCheckUsername(username)
        },
        "Username",
        leading = { Icon(Icons.Rounded.AccountCircle, null) },
        keyboardOptions = usernameKeyboardOptions(),
    )
    val usernameValid = validProfileUsername(username)
    // unchanged controls both the hint below and whether the username counts as a change for
    // saving.
    val unchanged = normalizeProfileUsername(username) == profile.username
    Box(Modifier.padding(top = 8.dp)) { UsernameHintText(usernameValid, state, unchanged)() }
    // Shows "none" when there is no email, and adds "(not verified)" only when an email exists and
    // emailVerifiedAt is null.
    Text(
        "Email: ${profile.email ?: "none"}" + if (profile.email != null && profile.emailVerifiedAt == null) " (not verified)" else "",
        Modifier.padding(top = 14.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    state.success?.let { Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.primary) }
    state.error?.let { Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error) }
    // Dismiss appears when either message shows. It calls onClearStatus, the same call the delete
    // dialog's close uses.
    if (state.success != null || state.error != null) {
        TextButton(onClick = onClearStatus) { Text("Dismiss") }
    }
    Spacer(Modifier.size(16.dp))
    // Only the draft side is trimmed: a draft of "Ann " against a stored "Ann" does not count as a
    // display name change.
    val changed = displayName.trim() != profile.displayName || !unchanged
    // usernameAvailable only blocks saving when it is exactly false, so a null result still allows
    // a save once the check isn't running. The done callback passed to onSaveProfile does nothing.
    PrimaryButton(
        if (state.saving) "Saving…" else "Save changes",
        { onSaveProfile(displayName, username) {} },
        enabled = changed && !state.saving && validDisplayName(displayName) && usernameValid &&
            !state.usernameChecking && state.usernameAvailable != false,
    )
}

/**
 * Deleting the account first re-verifies the person, with the password or with Google; the
 * server's deletion token then allows the deletion itself.
 */
@Composable
private fun DeleteAccount(
    profile: ProfileDto,
    state: ProfileUiState,
    onClearStatus: () -> Unit,
    onReauthenticateDeleteGoogle: (() -> Unit) -> Unit,
    onReauthenticateDelete: (String, () -> Unit) -> Unit,
    onDeleteAccount: () -> Unit,
) {
    // open lives only in this composition, so leaving the screen closes the dialog.
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text("Delete account", color = MaterialTheme.colorScheme.error)
    }
    // The early return means the password state below is created only while the dialog is open.
    // Each opening therefore starts with an empty, hidden password.
    if (!open) return
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // A present deletionToken means re-verification has passed, and the dialog switches to the
    // final warning and the delete button.
    val verified = state.deletionToken != null
    // Used by Cancel and by dismissing. It also clears the status messages, so the next opening
    // shows no old error.
    val close = {
        open = false
        password = ""
        onClearStatus()
    }
    // Dismissing is ignored while state.deleting is set, and Cancel is disabled too, so the dialog
    // can't be closed in the middle of a deletion.
    AlertDialog(
        onDismissRequest = { if (!state.deleting) close() },
        // As the login's link dialog: the platform's default dialog width keeps a text field from
        // settling under Robolectric.
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text("Delete account") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (verified) {
                    Text("This permanently deletes your Charlo account. It can’t be undone.")
                } else {
                    Text("Confirm it’s you before deleting your Charlo account.")
                    // An account without a password (Google only) can verify only with Google.
                    if (profile.hasPassword || !profile.hasGoogle) {
                        AppTextField(
                            password,
                            { password = it },
                            "Current password",
                            leading = { Icon(Icons.Rounded.Lock, null) },
                            trailing = { PasswordVisibilityIcon(passwordVisible) { passwordVisible = !passwordVisible } },
                            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        )
                        PrimaryButton(
                            if (state.deletionReauthenticating) "Verifying…" else "Verify password",
                            { onReauthenticateDelete(password) { password = "" } },
                            enabled = password.isNotBlank() && !state.deletionReauthenticating,
                        )
                    }
                    if (profile.hasGoogle) {
                        OutlinedButton(
                            onClick = { onReauthenticateDeleteGoogle {} },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.deletionReauthenticating,
                        ) { Text("Verify with Google") }
                    }
                }
                // This is the same state.error that ProfileDetails shows, so a deletion error
                // appears in both places while the dialog is open.
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (verified) {
                // The deletion token is not passed here, and onDeleteAccount is called with no
                // arguments. The button exists only once verified is true.
                TextButton(onClick = onDeleteAccount, enabled = !state.deleting) {
                    Text(if (state.deleting) "Deleting…" else "Delete permanently", color = MaterialTheme.colorScheme.error)
                }
            }
        },
        dismissButton = { TextButton(onClick = close, enabled = !state.deleting) { Text("Cancel") } },
    )
}
