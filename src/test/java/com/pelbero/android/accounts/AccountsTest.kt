package com.pelbero.android.accounts

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelbero.android.stubs.StandInGoogleCredentialProvider
import com.pelbero.android.stubs.StandInGoogleCredentialProvider.Account
import com.pelbero.android.support.AppTest
import com.pelbero.android.support.StubServer
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The accounts tests' way through the screens, as a person taps and types. */
abstract class AccountsTest : AppTest() {
    fun tap(text: String, scroll: Boolean = false) {
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    }

    fun type(label: String, text: String) {
        compose.onNodeWithText(label).apply { performTextClearance() }.performTextInput(text)
    }

    /** Lets the main looper's clock run on, as the device's does, for the app's debounce delays. */
    fun pass(millis: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun waitGone(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Puts a Google account on the device, offered by the stand-in provider. */
    fun google(email: String, name: String) = Account(email, name).also {
        StandInGoogleCredentialProvider.install(app)
        StandInGoogleCredentialProvider.account = it
        StandInGoogleCredentialProvider.cancel = false
    }

    /** Signs the app in with a Google account, linking it to an existing one with [password]. */
    fun signInWithGoogle(account: Account, password: String? = null) {
        runBlocking { container.repository.googleLogin(StandInGoogleCredentialProvider.idToken(account), password) }
        container.sessionStarted()
    }

    fun handle(prefix: String) = "${prefix}_${(100000..999999).random()}"

    /** A test-only or public endpoint of the stub server, without a session. */
    fun server(path: String) = JSONObject(URL(StubServer.url + path).readText())

    companion object {
        const val CHATS = "Message requests"
        const val WELCOME = "Welcome to Charlo"
    }
}
