package com.pelbero.android.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.pelbero.android.stubs.StandInGoogleCredentialProvider
import com.pelbero.android.support.AppTest
import com.pelbero.android.support.Peer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private val service by lazy { Robolectric.buildService(ClearChatMessagingService::class.java).create().get() }
    private var cursor = 0
    private var last = emptyMap<String, String>()

    /** Hands the FCM data messages the server sent [userId] since the last call to the service. */
    private fun deliver(peer: Peer, userId: String): List<String> {
        val sent = peer.send("GET", "test/push-outbox?userId=$userId&after=$cursor", auth = false).getJSONArray("messages")
        return (0 until sent.length()).map { index ->
            val message = sent.getJSONObject(index).also { cursor = it.getInt("id") }.getJSONObject("data")
            last = message.keys().asSequence().associateWith(message::getString)
            service.onMessageReceived(RemoteMessage.Builder("app").setData(last).build())
            last.getValue("type")
        }
    }

    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}" }

    private fun tokens(peer: Peer, userId: String) =
        peer.send("GET", "test/state/push-tokens?userId=$userId", auth = false).getJSONArray("tokens")

    @Test
    fun pushMessagesAreHandled() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val ann = Peer.create("Ann")
        val bea = Peer.create("Bea")
        val conversation = Peer.befriend(bea, ann)
        signIn(ann)
        // Push alone: no socket brings the same events.
        container.realtime.disconnect()
        service.onNewToken("fcm-${ann.id}")
        waitUntil { tokens(bea, ann.id).length() == 1 }
        assertEquals("fcm-${ann.id}", tokens(bea, ann.id).getJSONObject(0).getString("token"))

        bea.sendText(conversation, "hi")
        assertEquals(listOf("incoming_message"), deliver(bea, ann.id))
        // FCM may deliver a message twice; it shows once.
        service.onMessageReceived(RemoteMessage.Builder("app").setData(last).build())
        assertEquals(listOf("Bea: New message"), shown())
        waitUntil {
            val page = bea.send("GET", "v1/conversations/$conversation/messages").getJSONArray("messages")
            page.getJSONObject(0).getJSONArray("receipts").getJSONObject(0).getString("state") == "DELIVERED"
        }

        val mine = ann.sendText(conversation, "a photo of the sea").getString("id")
        bea.send("PUT", "v1/messages/$mine/reaction", JSONObject().put("emoji", "👍"))
        assertEquals(listOf("reaction"), deliver(bea, ann.id))
        assertEquals(setOf("Bea: New message", "Bea: Bea reacted 👍 to your message"), shown().toSet())

        val call = bea.send("POST", "v1/conversations/$conversation/calls", JSONObject()).getString("id")
        assertEquals(listOf("incoming_call"), deliver(bea, ann.id))
        assertEquals(call, container.calls.state.value.call?.id)
        waitUntil { bea.send("GET", "v1/calls/$call").getString("state") == "RINGING" }
        bea.send("POST", "v1/calls/$call/cancel")
        assertEquals(listOf("call_state"), deliver(bea, ann.id))
        waitUntil { container.calls.state.value.call == null }

        // Off the main thread, as the profile screen's scope runs it; the main looper keeps going.
        // Logout clears the credential state through the device's provider.
        StandInGoogleCredentialProvider.install(app)
        val logout = CoroutineScope(Dispatchers.IO).launch { container.logout() }
        waitUntil { logout.isCompleted }
        assertEquals(0, tokens(bea, ann.id).length())
    }
}
