package com.pelbero.android.people

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelbero.android.support.AppTest
import com.pelbero.android.support.Peer
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchTest : AppTest() {
    @Test
    fun searchRequestAndOpenContact() {
        val ann = Peer.create("Ann")
        val cid = Peer.create("Cid")
        val dee = Peer.create("Dee")
        Peer.befriend(ann, dee)
        signIn(ann)
        launch()
        waitForText("Search")
        compose.onNodeWithText("Search").performClick()
        waitForText("Find someone")

        compose.onNode(hasSetTextAction()).performTextInput("nobody_here")
        compose.onNodeWithText("Search").performClick()
        waitForText("No user was found with that username.")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(cid.username)
        compose.onNodeWithText("Search").performClick()
        waitForText("Cid")
        compose.onNodeWithText("Request").performClick()
        waitForText("Request sent")
        val requests = cid.list("v1/message-requests")
        assertEquals(ann.id, requests.getJSONObject(0).getJSONObject("sender").getString("id"))

        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(dee.username)
        compose.onNodeWithText("Search").performClick()
        waitForText("Open chat")
        compose.onNodeWithText("Open chat").performClick()
        waitUntil { compose.onAllNodesWithContentDescription("Attach").fetchSemanticsNodes().isNotEmpty() }
        waitForText("Dee")
    }
}
