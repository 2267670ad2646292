/*
 * Checks that tapping a message notification opens its chat, both when it starts MainActivity and
 * when its intent reaches the activity already running. It also checks that a notification is held
 * back only while its conversation is open in the foreground. Peers send over REST, and the app,
 * signed in as a third account, hears the events and posts the notifications. shown lists the
 * notification titles, which are the senders' names.
 */
package com.pelbero.android.push

import android.Manifest
import android.app.Notification
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import com.pelbero.android.MainActivity
import com.pelbero.android.support.AppTest
import com.pelbero.android.support.Peer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationsTest : AppTest() {
    private fun shown() = notifications().map { it.extras.getString(Notification.EXTRA_TITLE) }

    /** Taps the notification from [sender]: its PendingIntent starts MainActivity. */
    private fun tapNotification(sender: String) = notifications().single { it.extras.getString(Notification.EXTRA_TITLE) == sender }
        .contentIntent.send().let { shadowOf(app).nextStartedActivity }

    private fun waitForChat(text: String) {
        waitUntil { shows("Attach") }
        waitForText(text)
    }

    /**
     * Sends [text] as [peer], the last of the messages just sent, and waits for its notification:
     * events are handled in order, so the earlier ones are handled by then. The main looper is
     * left idle meanwhile, so nothing on screen can cancel a notification.
     */
    private fun notifiedAfter(peer: Peer, conversation: String, text: String): List<String?> {
        peer.sendText(conversation, text)
        // The deadline is 20 seconds, in nanoseconds. This loop never idles the main looper, and
        // it returns whatever shows once the time is up.
        val deadline = System.nanoTime() + 20_000_000_000
        while (peer.name !in shown() && System.nanoTime() < deadline) Thread.sleep(50)
        return shown()
    }

    @Test
    fun messageNotificationsOpenTheirChat() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val ann = Peer.create("Ann")
        val bea = Peer.create("Bea")
        val cid = Peer.create("Cid")
        val withBea = Peer.befriend(bea, ann)
        val withCid = Peer.befriend(cid, ann)
        signIn(ann)
        // Connected: the app has fetched its conversations.
        waitUntil { container.repository.conversationCache.value.size == 2 }

        // Tapped with the app closed: the activity starts from it.
        bea.sendText(withBea, "ping")
        waitUntil { shown() == listOf("Bea") }
        val scenario = launch<MainActivity>(tapNotification("Bea"))
        waitForChat("ping")
        // Reading the chat clears its notification.
        waitUntil { shown().isEmpty() }

        bea.sendText(withBea, "pong")
        // Only the other sender shows: the message to the open chat posted nothing, even though it
        // was sent first.
        assertEquals(listOf("Cid"), notifiedAfter(cid, withCid, "hey"))

        // Tapped while the app runs: the intent reaches the running activity.
        val intent = tapNotification("Cid")
        // callActivityOnNewIntent plays the delivery Android makes to an activity that is already
        // running.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        waitForChat("hey")
        waitUntil { shown().isEmpty() }

        // Back in Bea's chat, it is the open one again.
        click("Back")
        waitForText("pong")
        bea.sendText(withBea, "back here")
        assertEquals(listOf("Cid"), notifiedAfter(cid, withCid, "again"))

        // With the app in the background no chat is open.
        scenario.moveToState(Lifecycle.State.STARTED)
        bea.sendText(withBea, "are you there?")
        waitUntil { "Bea" in shown() }
    }
}
