/*
 * UI tests for getting into the app. They cover registration, username login after a wrong
 * password, and Google sign-in that links an existing account or is cancelled. They also cover a
 * password reset by emailed code and a Google sign-up that picks a username. profile() reads the
 * signed-in user through the repository. Its cast throws, and so fails the test, unless the call
 * succeeded.
 */
package com.pelbero.android.accounts

import androidx.compose.ui.test.onNodeWithText
import com.pelbero.android.data.AppResult
import com.pelbero.android.stubs.StandInGoogleCredentialProvider
import com.pelbero.android.support.Peer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AccountsTest() {
    private fun profile() = (runBlocking { container.repository.profile() } as AppResult.Success).value

    /**
     * Starts from the welcome screen and switches to the login form.
     */
    private fun openLogin() = launch().also {
        waitForText(WELCOME)
        tap("I already have an account")
    }

    @Test
    fun registerLandsInChats() {
        val handle = Peer.handle("ada")
        launch()
        waitForText(WELCOME) // no session yet
        tap("Create account")
        type("Full name", "Ada Lovelace")
        type("Username", handle)
        type("Recovery email (optional)", "$handle@example.com")
        type("Password", "analytical-engine")
        tap("Continue")
        waitForText(CHATS)
        // Checks that the server profile got the typed name and handle.
        assertEquals("Ada Lovelace" to handle, profile().let { it.displayName to it.username })
    }

    @Test
    fun logInWithUsernameAfterWrongPassword() {
        val cy = Peer.create("Cy")
        openLogin()
        type("Email or username", cy.username)
        type("Password", "not-the-password")
        tap("Log in")
        waitForText("Invalid email, username, or password.")
        // A failed login leaves no session behind.
        assertFalse(container.repository.hasSession)
        type("Password", cy.password)
        tap("Log in")
        waitForText(CHATS)
    }

    @Test
    fun googleSignInLinksExistingAccountOrCancels() {
        val lia = Peer.create("Lia")
        val account = google(lia.email, "Lia Google")
        // With no account offered, Google sign-in fails and shows the unavailable message.
        StandInGoogleCredentialProvider.account = null
        openLogin()
        tap("Continue with Google")
        waitForText("Google Sign-In was unavailable. Please try again.")
        StandInGoogleCredentialProvider.account = account
        tap("Continue with Google")
        // An email that already has an account asks for that account's password before linking
        // Google to it.
        waitForText("Link Google account")
        tap("Cancel")
        waitGone("Link Google account")
        // Cancelling the link signs nobody in.
        assertFalse(container.repository.hasSession)
        tap("Continue with Google")
        waitForText("Link Google account")
        type("Current Charlo password", "not-her-password")
        tap("Link account")
        waitForText("That Charlo password is incorrect.")
        type("Current Charlo password", lia.password)
        tap("Link account")
        waitForText(CHATS)
        // The server now reports the account as linked to Google.
        assertTrue(lia.send("GET", "v1/me").getBoolean("hasGoogle"))
    }

    @Test
    fun forgotPasswordResetsAndLogsInWithEmail() {
        val dee = Peer.create("Dee")
        openLogin()
        tap("Forgot password?")
        type("Email", dee.email)
        tap("Send recovery code")
        waitForText("Enter recovery code")
        // Reads the recovery code that the server queued for this email from its outbox endpoint.
        val code = server("test/outbox?email=${dee.email}").getJSONArray("messages").getJSONObject(0).getString("code")
        type("Recovery code", code)
        type("New password", "a-brand-new-password")
        tap("Reset password")
        // After the reset the app returns to the login form instead of signing in.
        waitForText("Welcome back")
        type("Email or username", dee.email)
        type("Password", "a-brand-new-password")
        tap("Log in")
        waitForText(CHATS)
    }

    @Test
    fun googleSignUpChoosesUsername() {
        val taken = Peer.create("Tom")
        val chosen = Peer.handle("gus")
        // The Google email belongs to no account, so sign-in starts a sign-up that asks for a
        // username.
        google("${Peer.handle("gus")}@example.com", "Gus")
        val scenario = openLogin()
        tap("Continue with Google")
        waitForText("Choose your username")
        type("Username", taken.username)
        waitForText("That username isn’t available")
        type("Username", chosen)
        waitForText("This username is available")
        tap("Finish setup")
        waitForText(CHATS)
        // The chosen username is saved and marked as finalized.
        assertEquals(chosen to true, profile().let { it.username to it.usernameFinalized })
        // Back from Chats leaves the app rather than reopening the setup.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Choose your username").assertDoesNotExist()
    }
}
