/*
 * Base class for app-level Robolectric tests. Once per class it installs the keystore provider and
 * starts the server process. It signs the app in through its repository, launches activities that
 * it closes after each test, and plays FCM by feeding the server's push outbox to the messaging
 * service. waitUntil is where time passes: it idles the main looper in 50 ms steps, so work posted
 * from server and socket threads runs, and the other waiting helpers go through it. The compose
 * rule is created empty, so its queries read whichever activity was launched.
 */
package com.pelbero.android.support

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.pelbero.android.ClearChatApplication
import com.pelbero.android.MainActivity
import com.pelbero.android.push.ClearChatMessagingService
import com.pelbero.android.stubs.StandInAndroidKeyStore
import java.net.URL
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
    /**
     * An empty rule launches nothing itself; the launch helpers start activities, and the rule
     * then reads their Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    val app: ClearChatApplication get() = ApplicationProvider.getApplicationContext()
    val container get() = app.container
    /**
     * Every scenario launched, so that tearDown can close each one.
     */
    private val launched = mutableListOf<ActivityScenario<*>>()

    /** The app's FCM service, created as Android does when FCM brings a token or a message. */
    val messaging by lazy { Robolectric.buildService(ClearChatMessagingService::class.java).create().get() }
    /**
     * Id of the last outbox entry delivered; deliverPushes asks only for later entries and moves
     * this on.
     */
    private var pushed = 0

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    /** Starts an activity as Android does for [intent] (a notification's or the app's own). */
    fun <A : Activity> launch(intent: Intent): ActivityScenario<A> = ActivityScenario.launch<A>(intent).also { launched += it }

    /** Signs the app in as [peer] through its own repository, as a stored session would be. */
    fun signIn(peer: Peer) {
        runBlocking { container.repository.login(peer.username, peer.password) }
        // Runs after the blocking login has returned, so the container is told about a session
        // that already exists.
        container.sessionStarted()
    }

    /**
     * With substring the text may sit inside a longer label; by default the whole text must match.
     */
    fun waitForText(text: String, substring: Boolean = false, seconds: Long = 20) = waitUntil(seconds) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun shows(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /** Taps what is labelled [description] (an icon), once it shows. */
    fun click(description: String) {
        waitUntil { shows(description) }
        compose.onAllNodesWithContentDescription(description).onFirst().performClick()
    }

    fun tap(text: String, scroll: Boolean = false) {
        // Unlike click, tap neither waits nor picks the first match: onNodeWithText fails when the
        // text is absent or shown more than once.
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    }

    /** What the app shows in the notification shade. */
    fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A test-only endpoint of the stub server (its outboxes and state), read without a session. */
    fun server(path: String) = JSONObject(URL(StubServer.url + path).readText())

    /** The FCM tokens the server holds for [peer]'s devices. */
    fun pushTokens(peer: Peer): JSONArray = server("test/state/push-tokens?userId=${peer.id}").getJSONArray("tokens")

    /** FCM's part: hands [messaging] the data messages the server sent [peer] since the last call. */
    fun deliverPushes(peer: Peer): List<RemoteMessage> {
        val sent = server("test/push-outbox?userId=${peer.id}&after=$pushed").getJSONArray("messages")
        return (0 until sent.length()).map { index ->
            val data = sent.getJSONObject(index).also { pushed = it.getInt("id") }.getJSONObject("data")
            // Values are read as strings because RemoteMessage data is a string map. Each message
            // goes to onMessageReceived as soon as it is built, in outbox order.
            RemoteMessage.Builder("app").setData(data.keys().asSequence().associateWith(data::getString)).build()
                .also(messaging::onMessageReceived)
        }
    }

    /**
     * Closes the activities the test opened (so a recording or player ends with them) and the
     * app's socket, and forgets FileProvider's roots: they sit in a static that Robolectric keeps
     * from one test's app to the next, whose files live elsewhere.
     */
    @After
    fun tearDown() {
        launched.forEach { it.close() }
        container.realtime.disconnect()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    companion object {
        /** A 1×1 PNG. */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
        )

        @BeforeClass
        @JvmStatic
        fun host() {
            StandInAndroidKeyStore.install()
            // Reading url starts the server and sets its address properties before any test's app
            // is created.
            StubServer.url
        }

        /**
         * Waits for work on other threads (the server, the socket) while the main looper runs what
         * they post to it, its clock running on as a device's does (for the app's own delays).
         */
        fun waitUntil(seconds: Long = 20, condition: () -> Boolean) {
            val deadline = System.nanoTime() + seconds * 1_000_000_000
            val looper = shadowOf(Looper.getMainLooper())
            // Idling first runs work already queued, so a condition that already holds returns
            // without sleeping.
            looper.idle()
            while (!condition()) {
                // Throws IllegalStateException once the deadline has passed, which fails the test.
                check(System.nanoTime() < deadline) { "Timed out waiting" }
                Thread.sleep(50)
                // idleFor moves the looper's clock on by the same 50 ms that passed in real time,
                // so delayed posts due by then fire.
                looper.idleFor(Duration.ofMillis(50))
            }
        }
    }
}
