/*
 * Message requests reach the signed-in user's badge both before and after launch. Accepting one
 * opens a chat with the sender, and rejecting one clears the list and leaves no relationship on
 * the server.
 */
package com.pelbero.android.people

import com.pelbero.android.support.AppTest
import com.pelbero.android.support.Peer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class RequestsTest : AppTest() {
    @Test
    fun acceptAndRejectRequests() {
        val ann = Peer.create("Ann")
        val eve = Peer.create("Eve")
        val fay = Peer.create("Fay")
        val request = JSONObject().put("username", ann.username)
        eve.send("POST", "v1/message-requests", request)
        signIn(ann)
        launch()
        // The badge counts eve's request, which was sent before launch.
        waitForText("1")
        // One that comes while the list is open shows too.
        fay.send("POST", "v1/message-requests", request)
        waitForText("2")
        tap("Message requests")
        waitForText("Eve")
        waitForText("Fay")

        tap("Eve")
        tap("Accept")
        waitUntil { shows("Attach") }
        // The accepted request gave eve a conversation with ann.
        eve.conversationWith(ann.id)

        click("Back")
        waitForText("Fay")
        tap("Fay")
        tap("Reject")
        waitForText("No message requests")
        assertEquals(0, ann.list("v1/message-requests").length())
        // The rejected sender ends up with no relationship to ann.
        assertEquals("NONE", fay.send("GET", "v1/users/by-username/${ann.username}").getString("relationshipStatus"))
    }
}
