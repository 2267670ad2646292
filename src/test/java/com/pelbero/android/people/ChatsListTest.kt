/*
 * Follows the chat list through server changes and checks the texts shown at each step. The steps
 * are a cancelled call's preview, realtime messages with unread counts, messages missed while
 * disconnected, opening and leaving the chat, and deleting it.
 */
package com.pelbero.android.people

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import com.pelbero.android.support.AppTest
import com.pelbero.android.support.Peer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatsListTest : AppTest() {
    @Test
    fun chatsListFollowsTheServer() {
        val ann = Peer.create("Ann")
        val bea = Peer.create("Bea")
        val conversation = Peer.befriend(bea, ann)
        // A call Bea gave up on leaves a SYSTEM message: its call-history text is the preview.
        val call = bea.send("POST", "v1/conversations/$conversation/calls", JSONObject())
        bea.send("POST", "v1/calls/${call.getString("id")}/cancel")
        signIn(ann)
        val scenario = launch()
        waitForText("Missed voice call")
        // The call message adds no unread badge.
        compose.onNodeWithText("1").assertDoesNotExist()

        // A realtime message updates the row and its unread count without reopening.
        bea.sendText(conversation, "Hello Ann")
        waitForText("Hello Ann")
        waitForText("1")

        // Missed while offline: the list catches up when the app comes back.
        container.realtime.disconnect()
        // This message is sent while the realtime link is down, so only a reload can bring it in.
        bea.sendText(conversation, "Still there?")
        // Dropping to STARTED pauses the activity, and resuming it is the comeback the list reacts
        // to.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Still there?")
        // The unread count now covers both messages.
        waitForText("2")

        tap("Bea")
        waitUntil { shows("Attach") }
        click("Back")
        waitForText("Still there?")

        compose.onNodeWithText("Bea").performTouchInput { longClick() }
        tap("Delete")
        waitForText("No chats yet")
        // The deletion reached the server too.
        assertEquals(0, ann.list("v1/conversations").length())
        // A later message brings the chat back.
        bea.sendText(conversation, "Back again")
        waitForText("Back again")
    }
}
