package com.pelbero.android.support

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelbero.android.ClearChatApplication
import com.pelbero.android.MainActivity
import com.pelbero.android.stubs.StandInAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app as Android starts it, under Robolectric: ClearChatApplication is created with the
 * device's keystore stand-in in place and pointed at the stub server, MainActivity is launched.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    val app: ClearChatApplication get() = ApplicationProvider.getApplicationContext()
    val container get() = app.container

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Signs the app in as [peer] through its own repository, as a stored session would be. */
    fun signIn(peer: Peer) {
        runBlocking { container.repository.login(peer.username, peer.password) }
        container.sessionStarted()
    }

    /**
     * Waits for work on other threads (the server, the socket) while the main looper runs what
     * they post to it.
     */
    fun waitUntil(seconds: Long = 20, condition: () -> Boolean) {
        val deadline = System.nanoTime() + seconds * 1_000_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.nanoTime() < deadline) { "Timed out waiting" }
            Thread.sleep(50)
        }
    }

    fun waitForText(text: String, substring: Boolean = false, seconds: Long = 20) = waitUntil(seconds) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @After
    fun disconnect() {
        container.realtime.disconnect()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun host() {
            StandInAndroidKeyStore.install()
            StubServer.url
        }
    }
}
