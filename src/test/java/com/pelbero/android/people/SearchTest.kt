/*
 * Drives the people search screen against the server. An unknown username shows the not-found
 * text. A stranger found by username gets a message request, which the server then lists for them.
 * A peer who is already a contact gets an open-chat button that leads into the conversation.
 */
package com.pelbero.android.people

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelbero.android.support.AppTest
import com.pelbero.android.support.Peer
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchTest : AppTest() {
    /**
     * Clears the single text field before typing, so each search replaces the last username
     * instead of adding to it.
     */
    private fun search(username: String) {
        compose.onNode(hasSetTextAction()).apply { performTextClearance() }.performTextInput(username)
        tap("Search")
    }

    @Test
    fun searchRequestAndOpenContact() {
        val ann = Peer.create("Ann")
        val cid = Peer.create("Cid")
        val dee = Peer.create("Dee")
        Peer.befriend(ann, dee)
        signIn(ann)
        launch()
        waitForText("Search")
        tap("Search")
        waitForText("Find someone")

        search("nobody_here")
        waitForText("No user was found with that username.")
        search(cid.username)
        waitForText("Cid")
        tap("Request")
        waitForText("Request sent")
        val requests = cid.list("v1/message-requests")
        assertEquals(ann.id, requests.getJSONObject(0).getJSONObject("sender").getString("id"))

        search(dee.username)
        waitForText("Open chat")
        tap("Open chat")
        waitUntil { shows("Attach") }
        waitForText("Dee")
    }
}
