/*
 * Runs the signed-in app on FCM data messages alone. The socket is dropped, a new token is
 * registered with the server, and deliverPushes hands the server's push outbox to the messaging
 * service. The test checks that a message notification shows once and is acknowledged as
 * delivered, and that a reaction to the user's own message notifies. It also checks that a call
 * push sets the call state and a later push clears it.
 */
package com.pelbero.android.push

import android.Manifest
import android.app.Notification
import com.pelbero.android.support.AppTest
import com.pelbero.android.support.Peer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private fun shown() = notifications().map { "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}" }

    @Test
    fun pushMessagesAreHandled() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val ann = Peer.create("Ann")
        val bea = Peer.create("Bea")
        val conversation = Peer.befriend(bea, ann)
        signIn(ann)
        // Push alone: no socket brings the same events.
        container.realtime.disconnect()
        messaging.onNewToken("fcm-${ann.id}")
        waitUntil { pushTokens(ann).length() == 1 }
        assertEquals("fcm-${ann.id}", pushTokens(ann).getJSONObject(0).getString("token"))
        // Each call delivers only the pushes sent since the previous call and returns their types,
        // so each assertion sees exactly what one action produced.
        val delivered = { deliverPushes(ann).map { it.data["type"] } }

        bea.sendText(conversation, "hi")
        val message = deliverPushes(ann).single()
        assertEquals("incoming_message", message.data["type"])
        // FCM may deliver a message twice; it shows once.
        messaging.onMessageReceived(message)
        assertEquals(listOf("Bea: New message"), shown())
        waitUntil {
            val page = bea.send("GET", "v1/conversations/$conversation/messages").getJSONArray("messages")
            // The page holds only this one message so far, so its first receipt turning DELIVERED
            // shows that the app reported the push back.
            page.getJSONObject(0).getJSONArray("receipts").getJSONObject(0).getString("state") == "DELIVERED"
        }

        val mine = ann.sendText(conversation, "a photo of the sea").getString("id")
        bea.send("PUT", "v1/messages/$mine/reaction", JSONObject().put("emoji", "👍"))
        assertEquals(listOf("reaction"), delivered())
        assertEquals(setOf("Bea: New message", "Bea: Bea reacted 👍 to your message"), shown().toSet())

        val call = bea.send("POST", "v1/conversations/$conversation/calls", JSONObject()).getString("id")
        assertEquals(listOf("incoming_call"), delivered())
        assertEquals(call, container.calls.state.value.call?.id)
        // The test cancels only once the server has the call ringing, so the cancel push arrives
        // for a live call.
        waitUntil { bea.send("GET", "v1/calls/$call").getString("state") == "RINGING" }
        bea.send("POST", "v1/calls/$call/cancel")
        assertEquals(listOf("call_state"), delivered())
        waitUntil { container.calls.state.value.call == null }
    }
}
