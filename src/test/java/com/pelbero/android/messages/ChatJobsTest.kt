/*
 * Exercises chat screens end to end through the ChatTest base: a signed-in account, ann, in a chat
 * with a peer account, bea, plus helpers that tap, type and wait on screen text. Peers act through
 * the server and await the events its socket sends them, and the blocks passed to openChat send
 * the messages and reactions a test starts from. Each test drives the UI and then checks the
 * result on screen and on the server or a peer's socket, so every change is shown to have left the
 * app.
 */
package com.pelbero.android.messages

import android.Manifest
import androidx.compose.ui.test.performClick
import com.pelbero.android.support.Peer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatJobsTest : ChatTest() {
    /** Job 14: the newest page shows, is marked read while on screen, older pages load on request. */
    @Test
    fun openChatLoadsMarksReadAndPagesBack() {
        val ids = mutableListOf<String>()
        // 55 messages, enough that the oldest sits on an older page behind the load control.
        openChat { repeat(55) { ids += bea.sendText(chat, "m$it").getString("id") } }
        waitForText("m54")
        // Showing the newest message makes the app send a read receipt for it, and the peer
        // receives that receipt.
        bea.awaitEvent("receipt:read") { it.getString("messageId") == ids.last() }
        // The server also records READ for m54.
        assertEquals("READ", serverMessage(bea, "m54").getJSONArray("receipts").getJSONObject(0).getString("state"))
        scrollTo("Load older messages")
        tap("Load older messages")
        // scrollTo throws while m0 is not in the list, so the poll succeeds once the older page
        // has loaded.
        waitUntil { runCatching { scrollTo("m0") }.isSuccess }
    }

    /** Job 16: a reply names the quoted message; tapping the quote brings the original back. */
    @Test
    fun replyAndJumpToQuote() {
        var where = ""
        // Forty later messages push the question out of view, so the quote has something to jump
        // back to.
        openChat { where = bea.sendText(chat, "Where shall we meet?").getString("id"); repeat(40) { bea.sendText(chat, "f$it") } }
        waitForText("f39")
        scrollTo("Where shall we meet?")
        longPress("Where shall we meet?")
        click("Reply")
        waitForText("Replying to Bea")
        type("At the station")
        click("Send")
        // The server event proves the reply went out carrying the quoted message's id.
        bea.awaitEvent("message:new") { it.optString("text") == "At the station" && it.optString("replyToMessageId") == where }
        // At the newest message the quote shows and the original has scrolled away; the quote leads back.
        waitUntil { count("At the station") == 1 && count("Where shall we meet?") == 1 }
        text("Where shall we meet?").performClick()
        // After the jump the reply is out of view and only the original shows.
        waitUntil { count("At the station") == 0 && count("Where shall we meet?") == 1 }
    }

    /** Job 19: react, see who reacted, remove the reaction. */
    @Test
    fun reactSeeWhoAndRemove() {
        var id = ""
        openChat {
            id = bea.sendText(chat, "Cake?").getString("id")
            // The peer reacts with a heart first, so the message ends up with two reactions from
            // two people.
            bea.send("PUT", "v1/messages/$id/reaction", JSONObject().put("emoji", "❤️"))
        }
        longPress("Cake?")
        click("React with 👍")
        bea.awaitEvent("reaction:update") { it.getString("messageId") == id && it.toString().contains("👍") }
        // The 👍 chip counts only the viewer's own reaction.
        waitForText("👍 1")
        text("👍 1").performClick()
        waitForText("You")
        assertEquals(2, count("Bea")) // the title and the reactions list
        tap("Close")
        longPress("Cake?")
        click("Remove reaction 👍")
        waitUntil { count("👍 1") == 0 }
        // After the removal, only the peer's heart remains on the server.
        assertEquals(1, bea.send("GET", "v1/messages/$id/reactions").getJSONArray("users").length())
    }

    /** Job 20: one's own message is deleted for everyone, another's only for oneself. */
    @Test
    fun deleteForEveryoneAndForMe() {
        var mine = ""
        // One message of ann's own and one from the peer, so both delete menus can be checked.
        openChat { mine = ann.sendText(chat, "oops").getString("id"); bea.sendText(chat, "theirs") }
        longPress("oops")
        click("Delete")
        tap("Delete for everyone")
        // The peer receives the deletion, so it reached everyone.
        bea.awaitEvent("message:deleted") { it.getString("messageId") == mine }
        waitForText("This message was deleted")
        longPress("theirs")
        click("Delete")
        waitForText("Delete for me")
        // Another person's message offers no delete for everyone.
        assertEquals(0, count("Delete for everyone"))
        tap("Delete for me")
        waitUntil { count("theirs") == 0 }
        // serverMessage fails because the server no longer lists the message for ann.
        assertTrue(runCatching { serverMessage(ann, "theirs") }.isFailure)
    }

    /** Job 21: a message forwarded to two other chats reaches both people. */
    @Test
    fun forwardToTwoChats() {
        // Connected so each peer can await its forwarded message.
        val cy = Peer.create("Cy").connect()
        val dan = Peer.create("Dan").connect()
        openChat { Peer.befriend(cy, ann); Peer.befriend(dan, ann); bea.sendText(chat, "Lunch at noon?") }
        longPress("Lunch at noon?")
        click("Forward")
        waitForText("Dan")
        tap("Cy")
        tap("Dan")
        tap("Forward (2)")
        waitForText("Forwarded to 2 chats.")
        // Each peer must receive the forwarded text through the server.
        for (peer in listOf(cy, dan)) peer.awaitEvent("message:new") { it.optString("text") == "Lunch at noon?" }
    }

    /** Job 22: while Bea is blocked the server refuses her messages; after unblocking they arrive. */
    @Test
    fun blockAndUnblock() {
        openChat()
        click("More options")
        tap("Block")
        waitForText("Block Bea?")
        tap("Block")
        waitForText("You blocked this contact. Unblock them to send messages.")
        // While the peer is blocked, the server rejects its message with messaging_not_allowed.
        val refused = runCatching { bea.sendText(chat, "hello?") }.exceptionOrNull()
        assertTrue(refused?.message.orEmpty().contains("messaging_not_allowed"))
        click("More options")
        tap("Unblock")
        waitForText("Unblock Bea?")
        tap("Unblock")
        waitForText("Message")
        // After unblocking, the peer's message is accepted and shows up live.
        bea.sendText(chat, "hello again")
        waitForText("hello again")
    }

    /** Job 23: typing and recording reach Bea; her typing shows here. */
    @Test
    fun typingAndRecordingPresence() {
        // Recording needs the microphone permission, granted before the chat opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        // Waits for a presence event from this chat with the given state.
        val presence = { state: String -> bea.awaitEvent("presence:update") { it.getString("conversationId") == chat && it.getString("state") == state } }
        type("h")
        presence("TYPING")
        click("Record voice message")
        presence("RECORDING_AUDIO")
        // The peer's own typing, sent straight over its socket.
        bea.emit("presence:update", JSONObject().put("conversationId", chat).put("state", "TYPING"))
        waitForText("typing…")
    }

    /** Job 24: ticks follow Bea's receipts; missed deliveries are resynced when the app reconnects. */
    @Test
    fun receiptTicksAndDeliveredResync() {
        openChat()
        type("ping")
        click("Send")
        val id = bea.awaitEvent("message:new") { it.optString("text") == "ping" }.getString("id")
        // The tick moves from Sent to Delivered to Read as each receipt reaches the server and the
        // app.
        waitUntil { shows("Sent") }
        bea.send("POST", "v1/messages/$id/receipts", JSONObject().put("state", "DELIVERED"))
        waitUntil { shows("Delivered") }
        bea.send("POST", "v1/messages/$id/receipts", JSONObject().put("state", "READ"))
        waitUntil { shows("Read") }
        click("Back")
        waitForText("Message requests")
        // The app loses its connection: Bea's next messages reach only the server.
        container.realtime.disconnect()
        val missed = bea.sendText(chat, "while away").getString("id")
        bea.sendText(chat, "still away")
        // On reconnecting, the app resyncs and sends DELIVERED for the message it missed.
        networkBack()
        bea.awaitEvent("receipt:delivered") { it.getString("messageId") == missed }
    }

    /** Job 25: Bea's new message, reaction, deletion and new name show live (a new request: RequestsTest). */
    @Test
    fun peerChangesShowLive() {
        var mine = ""
        openChat { mine = ann.sendText(chat, "my note").getString("id") }
        // Sent after the chat is open, so it must appear without a refresh.
        val news = bea.sendText(chat, "fresh news").getString("id")
        waitForText("fresh news")
        bea.send("PUT", "v1/messages/$mine/reaction", JSONObject().put("emoji", "🎉"))
        waitForText("🎉 1")
        // The peer deletes for everyone, and the bubble turns into the deleted placeholder.
        bea.send("DELETE", "v1/messages/$news?scope=everyone")
        waitForText("This message was deleted")
        // The peer's new display name must show in the open chat.
        bea.send("PATCH", "v1/me/profile", JSONObject().put("displayName", "Beatrice").put("username", bea.username))
        waitForText("Beatrice")
    }
}
