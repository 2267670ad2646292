/*
 * Shared helpers for account tests built on AppTest. They type into labeled fields, wait for text
 * to vanish, put a Google account on the device, and sign in with it directly through the
 * repository. Subclasses wait on the two screen-title constants to know when the chats or welcome
 * screen is up.
 */
package com.pelbero.android.accounts

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelbero.android.stubs.StandInGoogleCredentialProvider
import com.pelbero.android.stubs.StandInGoogleCredentialProvider.Account
import com.pelbero.android.support.AppTest
import kotlinx.coroutines.runBlocking

/** The accounts tests' way through the screens, as a person taps and types. */
abstract class AccountsTest : AppTest() {
    fun type(label: String, text: String) {
        // Clears the field first, so the typed text replaces what is there instead of being
        // appended to it.
        compose.onNodeWithText(label).apply { performTextClearance() }.performTextInput(text)
    }

    /**
     * Waits until no node shows the text, which also holds at once if the text never appeared.
     */
    fun waitGone(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Puts a Google account on the device, offered by the stand-in provider. */
    fun google(email: String, name: String) = Account(email, name).also {
        // The provider is installed on the app before its account is set, on every call.
        StandInGoogleCredentialProvider.install(app)
        StandInGoogleCredentialProvider.account = it
    }

    /** Signs the app in with a Google account, linking it to an existing one with [password]. */
    fun signInWithGoogle(account: Account, password: String? = null) {
        // Logs in through the repository without touching the UI. sessionStarted runs only after
        // googleLogin returns.
        runBlocking { container.repository.googleLogin(StandInGoogleCredentialProvider.idToken(account), password) }
        container.sessionStarted()
    }

    companion object {
        /**
         * Holds the title of the message requests screen, which tests wait on after sign-in.
         */
        const val CHATS = "Message requests"
        const val WELCOME = "Welcome to Charlo"
    }
}
