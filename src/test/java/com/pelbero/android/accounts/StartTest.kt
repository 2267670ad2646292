/*
 * Tests where the app starts up. It covers a stored session resuming into chats with a realtime
 * message and a ringing call, and an unfinished Google sign-up opening username choice. It also
 * checks the pure startup route and name rules directly.
 */
package com.pelbero.android.accounts

import com.pelbero.android.navigation.startupRouteFor
import com.pelbero.android.support.Peer
import com.pelbero.android.ui.state.normalizeProfileUsername
import com.pelbero.android.ui.state.validDisplayName
import com.pelbero.android.ui.state.validProfileUsername
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AccountsTest() {
    @Test
    fun storedSessionResumesIntoChats() {
        val me = Peer.create("Rio")
        val bea = Peer.create("Bea")
        val conversation = Peer.befriend(bea, me)
        // A call already ringing for me is picked up by the resumed call manager.
        val call = bea.send("POST", "v1/conversations/$conversation/calls", JSONObject().put("callType", "AUDIO"))
        signIn(me)
        launch()
        waitForText(CHATS)
        waitForText("Bea")
        waitForText("Incoming call · Tap to return")
        // Realtime: a new message reaches the app and is reported delivered.
        bea.connect()
        val message = bea.sendText(conversation, "Hi Rio")
        // The app reports the new message as delivered back to the sender.
        bea.awaitEvent("receipt:delivered") { it.getString("messageId") == message.getString("id") }
        // Cancelling the call and disconnecting end the ringing call and the peer's connection.
        bea.send("POST", "v1/calls/${call.getString("id")}/cancel")
        bea.disconnect()
    }

    @Test
    fun unfinishedUsernameOpensChooseUsername() {
        // A Google sign-up's username is provisional until chosen.
        signInWithGoogle(google("${Peer.handle("gil")}@example.com", "Gil"))
        launch()
        waitForText("Choose your username")
    }

    @Test
    fun startRouteAndNameRules() {
        // With false first, the route is welcome. With true, false leads to choose-id unless the
        // session is invalid, and null or true lead to chats.
        assertEquals("welcome", startupRouteFor(false, null))
        assertEquals("welcome", startupRouteFor(true, false, sessionStillValid = false))
        assertEquals("choose-id", startupRouteFor(true, false))
        assertEquals("chats", startupRouteFor(true, null))
        assertEquals("chats", startupRouteFor(true, true))
        assertEquals("ada_lee", normalizeProfileUsername(" @Ada_Lee "))
        assertTrue(validProfileUsername(" @Ada_Lee9 "))
        // Each of these breaks one rule: too short, underscore at an edge, double underscore, a
        // dot, reserved after normalizing, and too long.
        for (bad in listOf("ab", "_ada", "ada_", "a__b", "ada.lee", "@Admin", "a".repeat(25))) {
            assertFalse(bad, validProfileUsername(bad))
        }
        assertTrue(validDisplayName(" A "))
        assertFalse(validDisplayName("   "))
        assertFalse(validDisplayName("a".repeat(61)))
    }
}
