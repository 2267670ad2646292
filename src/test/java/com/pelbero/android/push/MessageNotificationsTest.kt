/*
 * Tests MessageNotifications on its own under Robolectric with a bare Application, so no app
 * container starts. post and postReaction return whether a notification was shown, and the shadow
 * NotificationManager counts what stays in the shade. The test creates the channel and grants the
 * permission before it posts anything.
 */
package com.pelbero.android.push

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageNotificationsTest {
    @Test
    fun oneNotificationPerMessageAndNoneForTheOpenChat() {
        val app: Application = ApplicationProvider.getApplicationContext()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        MessageNotifications.createChannel(app)
        fun post(id: String, conversation: String, open: String? = null) =
            MessageNotifications.post(app, id, conversation, "bea", "Bea", open)

        // Expected results: the first post shows, the same id again is dropped, and a new id in
        // the same conversation shows. A message whose conversation is passed as the open one
        // shows nothing.
        assertEquals(listOf(true, false, true, false), listOf(post("m1", "c1"), post("m1", "c1"), post("m2", "c1"), post("m3", "c1", open = "c1")))
        // A reaction to a message is its own notification, once per reaction key.
        val reactions = listOf("m1:bea:👍", "m1:bea:👍", "m1:bea:❤️").map { key ->
            MessageNotifications.postReaction(app, "m1", "c1", "bea", "Bea", "👍", key, null)
        }
        assertEquals(listOf(true, false, true), reactions)
        // Four notifications: two messages plus two distinct reaction keys.
        assertEquals(4, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
        // Once cancelled, the conversation's messages never come back; its reactions stay.
        MessageNotifications.cancelConversation(app, "c1")
        assertEquals(false, post("m2", "c1"))
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
    }
}
