/*
 * Builds the sign-up, sign-in, password-recovery, username-selection and user-search screens in
 * Jetpack Compose. Each screen keeps its own typed text in local Compose state and only reports
 * input upward through callbacks. Loading, error, availability and search results come in through
 * the AuthUiState, ChatIdUiState and SearchUiState objects the caller passes in. Most screens
 * render inside AuthLayout, which supplies the back button, heading, keyboard-aware padding and
 * scrolling. A few plain helpers hold rules that several screens share: password length, keyboard
 * setup, relationship labels and initials.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.pelbero.android.R
import com.pelbero.android.network.PublicUserDto
import com.pelbero.android.ui.components.AppTextField
import com.pelbero.android.ui.components.PrimaryButton
import com.pelbero.android.ui.components.UserAvatar
import com.pelbero.android.ui.state.AuthUiState
import com.pelbero.android.ui.state.ChatIdUiState
import com.pelbero.android.ui.state.SearchUiState

/**
 * Landing screen with two actions. It holds no state and only forwards a tap to onRegister or
 * onLogin.
 */
@Composable
fun WelcomeScreen(onRegister: () -> Unit, onLogin: () -> Unit) {
    // safeDrawingPadding keeps the icon and buttons clear of system bars and cutouts before the
    // 24dp content margin is applied.
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The 0.7 and 1 weights split the spare height 0.7 to 1. The logo and copy therefore sit a
        // little above center, and the buttons are pushed to the bottom.
        Spacer(Modifier.weight(.7f))
        Box(Modifier.size(104.dp).clip(RoundedCornerShape(32.dp)).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.MailOutline, null, Modifier.size(52.dp), tint = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.size(30.dp))
        Text("Welcome to Charlo", style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.size(12.dp))
        Text("Message and call without sharing your phone number.", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
        // This larger weight is what pins PrimaryButton and the TextButton to the bottom edge on
        // tall screens.
        Spacer(Modifier.weight(1f))
        PrimaryButton("Create account", onRegister)
        TextButton(onLogin, Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("I already have an account") }
    }
}

/**
 * Shared frame for the form screens: a back button, title, subtitle, then the caller's content.
 * The content is a ColumnScope lambda, so children can use Column-only modifiers such as
 * Modifier.align.
 */
@Composable
private fun AuthLayout(title: String, subtitle: String, onBack: () -> Unit, content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    // verticalScroll with imePadding lets the lower fields and the submit button stay reachable
    // when the soft keyboard covers the bottom of the screen.
    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp), horizontalAlignment = Alignment.Start) {
        IconButton(onBack, Modifier.padding(top = 8.dp)) { Icon(Icons.Rounded.ArrowBack, "Back") }
        Spacer(Modifier.size(20.dp))
        Text(title, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.size(8.dp))
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.size(28.dp))
        // Caller content is placed after the fixed 28dp gap under the subtitle and is followed by
        // a 24dp bottom gap.
        content()
        Spacer(Modifier.size(24.dp))
    }
}

/**
 * Collects name, username, optional email and password, and passes all four to onSubmit in that
 * order. The Continue button enables only when the local checks pass. Server-side failures come
 * back through state.error.
 */
@Composable
fun RegisterScreen(state: AuthUiState, onBack: () -> Unit, onSubmit: (String, String, String, String) -> Unit, onLogin: () -> Unit) {
    // The typed values use remember, so they last across recompositions but not a saved-state
    // restore. The visibility toggle uses rememberSaveable and does persist.
    var name by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    AuthLayout("Create your account", "A few details and you’ll be ready to chat.", onBack) {
        AppTextField(name, { name = it }, "Full name", leading = { Icon(Icons.Rounded.Person, null) })
        Spacer(Modifier.size(14.dp))
        // Each edit is lowercased, stripped to letters, digits and '_', then cut to 24 characters.
        // For example "Jo Doe!" becomes "jodoe". isLetterOrDigit also keeps non-ASCII letters such
        // as "é". The regex below rejects those, so such a handle keeps the button disabled.
        AppTextField(handle, { handle = it.lowercase().filter { char -> char.isLetterOrDigit() || char == '_' }.take(24) }, "Username", leading = { Icon(Icons.Rounded.AccountCircle, null) }, keyboardOptions = usernameKeyboardOptions())
        Spacer(Modifier.size(14.dp))
        AppTextField(email, { email = it }, "Recovery email (optional)", leading = { Icon(Icons.Rounded.Email, null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next))
        Spacer(Modifier.size(14.dp))
        AppTextField(
            password,
            { password = it },
            "Password",
            leading = { Icon(Icons.Rounded.Lock, null) },
            trailing = { PasswordVisibilityIcon(passwordVisible) { passwordVisible = !passwordVisible } },
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation()
        )
        // Shows any error the caller put in state.error. It is not cleared here when the user
        // edits fields.
        state.error?.let { Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.size(24.dp))
        // The button requires all of these. Not loading. A 3–24 character handle that starts and
        // ends with a letter or digit: "a_b" passes, "_ab" and "ab_" fail. An email that is blank
        // or contains '@'. A password that passes isValidRegistrationPassword.
        PrimaryButton(
            if (state.loading) "Creating account…" else "Continue",
            { onSubmit(name, handle, email, password) },
            enabled = !state.loading &&
                handle.length in 3..24 && Regex("[a-z0-9](?:[a-z0-9_]*[a-z0-9])?").matches(handle) &&
                (email.isBlank() || email.contains('@')) &&
                isValidRegistrationPassword(password)
        )
        Text(
            "Username and password are required. Email is optional and must be verified before password recovery.",
            Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("Already registered?", color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onLogin) { Text("Log in") }
        }
    }
}

/**
 * Length is the only rule: "abcdefgh" (8 chars) passes and "abcdefg" fails. ResetPasswordScreen
 * reuses it for the new password.
 */
fun isValidRegistrationPassword(password: String): Boolean = password.length >= 8

/**
 * Password login plus a Google option. When state.linkConfirmationRequired is set, an AlertDialog
 * asks for the existing password. onConfirmGoogleLink receives that password and
 * onCancelGoogleLink is called on dismiss.
 */
@Composable
fun LoginScreen(
    state: AuthUiState,
    onBack: () -> Unit,
    onSubmit: (String, String) -> Unit,
    onGoogle: () -> Unit,
    onConfirmGoogleLink: (String) -> Unit,
    onCancelGoogleLink: () -> Unit,
    onForgotPassword: () -> Unit,
    onRegister: () -> Unit
) {
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    // The link-dialog password is kept apart from the login password, so typing in one never
    // changes the other.
    var linkingPassword by remember { mutableStateOf("") }
    var linkingPasswordVisible by rememberSaveable { mutableStateOf(false) }
    AuthLayout("Welcome back", "Log in to continue your conversations.", onBack) {
        // The keyboard options are recomputed on each recomposition. Typing an '@' switches the
        // field to an email keyboard.
        AppTextField(
            identifier,
            { identifier = it },
            "Email or username",
            Modifier.semantics { contentDescription = "Email or username" },
            "Email or username",
            leading = { Icon(Icons.Rounded.Person, null) },
            keyboardOptions = loginIdentifierKeyboardOptions(identifier)
        )
        Spacer(Modifier.size(14.dp))
        AppTextField(
            password,
            { password = it },
            "Password",
            leading = { Icon(Icons.Rounded.Lock, null) },
            trailing = { PasswordVisibilityIcon(passwordVisible) { passwordVisible = !passwordVisible } },
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation()
        )
        // Modifier.align here works because AuthLayout runs content in a ColumnScope. It pushes
        // the link to the trailing edge while other children stay start-aligned.
        TextButton(onForgotPassword, Modifier.align(Alignment.End)) { Text("Forgot password?") }
        state.error?.let { Text(it, Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.size(12.dp))
        // The identifier is trimmed before submit but the password is sent exactly as typed. Both
        // must be non-blank, and the button is off while loading.
        PrimaryButton(
            if (state.loading) "Logging in…" else "Log in",
            { onSubmit(identifier.trim(), password) },
            enabled = !state.loading && identifier.isNotBlank() && password.isNotBlank()
        )
        Text("or", Modifier.fillMaxWidth().padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        // The Google button shares state.loading with the password login, so neither flow can be
        // started while the other is in progress.
        PrimaryButton(if (state.loading) "Please wait…" else "Continue with Google", onGoogle, enabled = !state.loading)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("New here?", color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onRegister) { Text("Create account") }
        }
    }
    // The dialog is shown purely from state. It stays until the caller clears
    // linkConfirmationRequired. Both dismiss paths wipe linkingPassword first, so a reopened
    // dialog starts empty.
    if (state.linkConfirmationRequired) {
        AlertDialog(
            onDismissRequest = { linkingPassword = ""; onCancelGoogleLink() },
            // Sized by its content, not the platform's default dialog width: with that width a text
            // field in the dialog window never settles under Robolectric, the app's test host.
            modifier = Modifier.padding(horizontal = 24.dp),
            properties = DialogProperties(usePlatformDefaultWidth = false),
            confirmButton = {
                TextButton(
                    { onConfirmGoogleLink(linkingPassword) },
                    enabled = linkingPassword.isNotBlank() && !state.loading
                ) { Text("Link account") }
            },
            dismissButton = { TextButton({ linkingPassword = ""; onCancelGoogleLink() }) { Text("Cancel") } },
            title = { Text("Link Google account") },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        "An existing Charlo account uses this email. " +
                            "Enter its current Charlo password to link Google without losing your account history."
                    )
                    Spacer(Modifier.size(14.dp))
                    AppTextField(
                        linkingPassword,
                        { linkingPassword = it },
                        "Current Charlo password",
                        leading = { Icon(Icons.Rounded.Lock, null) },
                        trailing = { PasswordVisibilityIcon(linkingPasswordVisible) { linkingPasswordVisible = !linkingPasswordVisible } },
                        visualTransformation = if (linkingPasswordVisible) VisualTransformation.None else PasswordVisualTransformation()
                    )
                    // The dialog repeats state.error, so a failed link attempt is visible without
                    // closing the dialog. The same text also appears behind it in the form.
                    state.error?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
                }
            }
        )
    }
}

/**
 * Asks for the account email and sends it trimmed to onSubmit. The caller handles what happens
 * after the request.
 */
@Composable
fun ForgotPasswordScreen(state: AuthUiState, onBack: () -> Unit, onSubmit: (String) -> Unit) {
    var email by remember { mutableStateOf("") }
    AuthLayout("Recover your password", "Enter your Charlo account email. For privacy, the response is the same whether or not an account exists.", onBack) {
        AppTextField(email, { email = it }, "Email", leading = { Icon(Icons.Rounded.Email, null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done))
        state.error?.let { Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.size(24.dp))
        // Enabling requires only an '@' somewhere in the raw text and no request in flight.
        // Surrounding spaces are removed only at submit time.
        PrimaryButton(if (state.loading) "Requesting…" else "Send recovery code", { onSubmit(email.trim()) }, enabled = email.contains('@') && !state.loading)
    }
}

/**
 * Takes the email as a parameter purely to show it in the subtitle. onSubmit receives the code and
 * the new password, but not the email.
 */
@Composable
fun ResetPasswordScreen(state: AuthUiState, email: String, onBack: () -> Unit, onSubmit: (String, String) -> Unit) {
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    AuthLayout("Enter recovery code", "Enter the 8-digit code sent to $email. Codes expire after about 15 minutes and work once.", onBack) {
        // Non-digits are dropped and input is capped at 8. For example, pasting "1234-5678-9"
        // leaves "12345678".
        AppTextField(code, { code = it.filter(Char::isDigit).take(8) }, "Recovery code", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next))
        Spacer(Modifier.size(14.dp))
        AppTextField(
            password,
            { password = it },
            "New password",
            leading = { Icon(Icons.Rounded.Lock, null) },
            trailing = { PasswordVisibilityIcon(passwordVisible) { passwordVisible = !passwordVisible } },
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation()
        )
        Text("Password must be at least 8 characters.", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        state.error?.let { Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.size(24.dp))
        // The button enables only with exactly 8 digits, a password of at least 8 characters and
        // no request in flight.
        PrimaryButton(
            if (state.loading) "Resetting…" else "Reset password",
            { onSubmit(code, password) },
            enabled = code.length == 8 && isValidRegistrationPassword(password) && !state.loading
        )
    }
}

/**
 * Trailing eye button shared by every password field. The caller owns the visible flag and flips
 * it in onToggle. The 48dp size keeps a full touch target inside the text field.
 */
@Composable
internal fun PasswordVisibilityIcon(visible: Boolean, onToggle: () -> Unit) {
    IconButton(onClick = onToggle, modifier = Modifier.size(48.dp)) {
        // The icon shows the action a tap would take: the crossed-out eye while the text is shown,
        // the open eye while it is masked. The content description follows the same rule.
        Icon(
            painter = painterResource(if (visible) R.drawable.ic_visibility_off else R.drawable.ic_visibility),
            contentDescription = if (visible) "Hide password" else "Show password",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Builds keyboard options for the login identifier. Capitalization and autocorrect are off so
 * usernames are not altered. The type becomes Email once the trimmed value contains '@', so "ana"
 * gets a text keyboard and "ana@" gets an email keyboard.
 */
fun loginIdentifierKeyboardOptions(value: String): KeyboardOptions {
    return KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrectEnabled = false,
        keyboardType = if (value.trim().contains('@')) KeyboardType.Email else KeyboardType.Text,
        imeAction = ImeAction.Next
    )
}

/**
 * Lets the user pick a handle. Every cleaned edit is reported through onCheck, and availability
 * comes back in state. Finish setup passes the handle to onContinue only after a confirmed
 * availability result.
 */
@Composable
fun ChooseChatIdScreen(state: ChatIdUiState, onBack: () -> Unit, onCheck: (String) -> Unit, onContinue: (String) -> Unit) {
    var handle by remember { mutableStateOf("") }
    // This uses the same length and pattern rule as RegisterScreen. It is recomputed on each
    // recomposition from the cleaned handle.
    val valid = handle.length in 3..24 && Regex("[a-z0-9](?:[a-z0-9_]*[a-z0-9])?").matches(handle)
    AuthLayout("Choose your username", "Pick a unique username people can use to find you.", onBack) {
        AppTextField(
            handle,
            { value ->
                val clean = value.lowercase().filter { it.isLetterOrDigit() || it == '_' }.take(24)
                // The cleaned value is stored and then sent to onCheck, even when it is shorter
                // than 3 characters or fails the pattern. Filtering such requests is up to the
                // caller.
                handle = clean
                onCheck(clean)
            },
            "Username",
            leading = { Icon(Icons.Rounded.AccountCircle, null) },
            trailing = {
                if (state.checking) {
                    // While a check runs, a spinner replaces the check mark. If available is false
                    // or null, the trailing slot stays empty.
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else if (state.available == true) {
                    Icon(Icons.Rounded.CheckCircle, "Available", tint = MaterialTheme.colorScheme.primary)
                }
            },
            keyboardOptions = usernameKeyboardOptions()
        )
        Spacer(Modifier.size(8.dp))
        // The branch order matters: checking wins over any earlier availability result. A null
        // result falls through to the format hint.
        val status = when {
            state.checking -> "Checking availability…"
            state.available == true -> "This username is available"
            state.available == false -> "That username isn’t available"
            else -> "Use 3–24 lowercase letters, numbers, or underscores"
        }
        Text(status, color = if (state.available == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        state.error?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.size(24.dp))
        // Enabling requires local validity, available == true and no check in progress. A stale
        // true from an earlier handle still counts unless the caller resets it when onCheck runs.
        PrimaryButton("Finish setup", { onContinue(handle) }, enabled = valid && state.available == true && !state.checking)
    }
}

/**
 * Searches for one user by exact username and lists the caller's authorized contacts, filtered by
 * the same text. The tap result depends on relationshipStatus: open a chat, review an incoming
 * request, or send a request.
 */
@Composable
fun SearchUserScreen(
    state: SearchUiState,
    token: String,
    onBack: () -> Unit,
    onSearch: (String) -> Unit,
    onRequest: () -> Unit,
    onOpenChat: (PublicUserDto, String) -> Unit,
    onReviewRequest: () -> Unit
) {
    var handle by remember { mutableStateOf("") }
    AuthLayout("Find someone", "Search by their exact username.", onBack) {
        // The cleanup removes a leading '@' and then keeps only lowercase letters, digits and '_',
        // capped at 24. For example, "@Jordan.Lee" becomes "jordanlee".
        AppTextField(handle, { handle = it.removePrefix("@").lowercase().filter { char -> char.isLetterOrDigit() || char == '_' }.take(24) }, "Username", placeholder = "jordanlee", leading = { Icon(Icons.Rounded.Search, null) })
        Spacer(Modifier.size(16.dp))
        // Search is sent only with at least 3 characters. Contacts below are filtered locally on
        // every keystroke without calling onSearch.
        PrimaryButton(if (state.loading) "Searching…" else "Search", { onSearch(handle) }, enabled = handle.length >= 3 && !state.loading)
        // An empty handle keeps every contact. Otherwise a contact matches when its display name
        // or username contains the text, ignoring case. A null username is treated as empty.
        val filteredContacts = state.authorizedContacts.filter {
            handle.isBlank() || it.displayName.contains(handle, ignoreCase = true) || (it.username ?: "").contains(handle, ignoreCase = true)
        }
        if (filteredContacts.isNotEmpty()) {
            Text(
                if (handle.isBlank()) "Your contacts" else "Matching contacts",
                Modifier.padding(top = 24.dp, bottom = 8.dp),
                style = MaterialTheme.typography.titleMedium
            )
            // Each row opens the chat only when the contact has a conversationId. Without one, the
            // row still shows a click effect but does nothing.
            filteredContacts.forEach { contact ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .clickable { contact.conversationId?.let { onOpenChat(contact, it) } }
                        .padding(vertical = 9.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Contact avatars get the id, avatar timestamp and token. The search-result
                    // avatar below gets only initials.
                    UserAvatar(
                        initials(contact.displayName),
                        Modifier.size(48.dp),
                        userId = contact.id,
                        avatarUpdatedAt = contact.avatarUpdatedAt,
                        token = token,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(contact.displayName)
                        Text("@${contact.username.orEmpty()}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        state.error?.let { Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error) }
        // Shows the single search result when state.user is set. Its label and tap action both
        // depend on relationshipStatus.
        state.user?.let { user ->
            val outgoing = user.relationshipStatus == "OUTGOING_PENDING"
            // "ACCEPTED" opens the chat if a conversationId exists. "INCOMING_PENDING" calls
            // onReviewRequest. Every other status, including unknown ones, calls onRequest.
            val handleTap: () -> Unit = when (user.relationshipStatus) {
                "ACCEPTED" -> { { user.conversationId?.let { id -> onOpenChat(user, id) } } }
                "INCOMING_PENDING" -> onReviewRequest
                else -> onRequest
            }
            // For "OUTGOING_PENDING" the row is not clickable, and the label below is drawn in the
            // muted color instead of the primary color.
            Row(
                Modifier.fillMaxWidth().padding(top = 28.dp).clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable(enabled = !outgoing, onClick = handleTap).padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                UserAvatar(initials(user.displayName), Modifier.size(52.dp))
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(user.displayName, style = MaterialTheme.typography.titleMedium)
                    Text("@${user.username.orEmpty()}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The label comes from relationshipActionLabel, so it stays in step with the
                // status branches above.
                Text(
                    relationshipActionLabel(user.relationshipStatus),
                    color = if (outgoing) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

/**
 * Maps a relationship status to its action text. Any string not listed, such as an empty one,
 * falls back to "Request".
 */
fun relationshipActionLabel(status: String): String = when (status) {
    "ACCEPTED" -> "Open chat"
    "OUTGOING_PENDING" -> "Request sent"
    "INCOMING_PENDING" -> "Review request"
    else -> "Request"
}

/**
 * Keyboard options shared by both username fields: no capitalization, no autocorrect, an ASCII
 * keyboard, and Next as the IME action.
 */
fun usernameKeyboardOptions(): KeyboardOptions {
    return KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrectEnabled = false,
        keyboardType = KeyboardType.Ascii,
        imeAction = ImeAction.Next
    )
}

/**
 * Takes the first character of up to two whitespace-separated words and uppercases each. "  ada
 * lovelace byron" gives "AL", "ada" gives "A", and a blank name gives "".
 */
internal fun initials(name: String): String = name.trim().split(Regex("\\s+")).take(2).mapNotNull { it.firstOrNull()?.uppercase() }.joinToString("")
