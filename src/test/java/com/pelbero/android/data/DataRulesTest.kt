/*
 * Tests data-layer rules on Robolectric, some against local HTTP servers or real peer accounts.
 * The rules covered are receipt ranking and the coordinator that sends only forward moves, pending
 * texts failing on the third failure, merging one message into conversation rows, a message
 * arriving during a list refresh, connect and reconnect on the realtime client, and API errors
 * turning into user text or ending the session. The concurrency tests hold a request or a token
 * call open with latches to force the interleaving they check.
 */
package com.pelbero.android.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelbero.android.network.ChatApi
import com.pelbero.android.network.ConversationDto
import com.pelbero.android.network.LocalServer
import com.pelbero.android.network.MessageDto
import com.pelbero.android.network.RealtimeClient
import com.pelbero.android.network.RealtimeEvent
import com.pelbero.android.network.TokenStore
import com.pelbero.android.stubs.StandInAndroidKeyStore
import com.pelbero.android.support.AppTest.Companion.waitUntil
import com.pelbero.android.support.Peer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The plain Application keeps the app's own application class from starting, so each test builds
 * only what it uses.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataRulesTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun receiptsOnlyMoveUpAndPermanentFailuresStay() = runBlocking {
        // Ranks are SENT 1, DELIVERED 2 and READ 3; null and unknown states rank 0.
        assertEquals(listOf(0, 1, 2, 3, 0), listOf(null, "SENT", "DELIVERED", "READ", "LATER").map(::receiptRank))
        // Sends a receipt only when it ranks above both the known state and whatever the server
        // has already acknowledged for that message.
        val coordinator = ReceiptCoordinator()
        val sent = mutableListOf<String>()
        // Each send is logged and answered with the given attempt result, so the log shows which
        // submits reached the sender.
        suspend fun submit(id: String, state: String, known: String? = null, answer: ReceiptAttempt = ReceiptAttempt.Acknowledged(state)) =
            coordinator.submit(id, state, known) { sent += "$id:$state"; answer }
        // For a: DELIVERED is sent, the repeat is skipped, READ is sent and the late DELIVERED is
        // skipped.
        listOf("DELIVERED", "DELIVERED", "READ", "DELIVERED").forEach { submit("a", it) }
        // b is already known as READ, so DELIVERED never goes out.
        submit("b", "DELIVERED", known = "READ")
        // The server may answer with a later state than asked for.
        submit("c", "DELIVERED", answer = ReceiptAttempt.Acknowledged("READ"))
        // Skipped, because c has already been acknowledged as READ.
        submit("c", "READ")
        // A retryable failure returns Failure and leaves d unacknowledged, so the next submit
        // sends again.
        assertTrue(submit("d", "DELIVERED", answer = ReceiptAttempt.RetryableFailure) is AppResult.Failure)
        submit("d", "DELIVERED")
        // After a permanent failure no later receipt for e is sent, not even READ.
        submit("e", "DELIVERED", answer = ReceiptAttempt.PermanentFailure)
        submit("e", "READ")
        // Six sends out of twelve submits, as traced above.
        assertEquals(listOf("a:DELIVERED", "a:READ", "c:DELIVERED", "d:DELIVERED", "d:DELIVERED", "e:DELIVERED"), sent)
    }

    @Test
    fun pendingTextFailsAfterThreeTries() {
        // A new entry starts as PENDING, and failures reported for another id do not count toward
        // it.
        val store = PendingMessageStore(app)
        val id = store.add("c1", "me", "hello", null).clientMessageId
        repeat(2) { store.failed(id) }
        store.failed("another")
        assertEquals("PENDING", store.all().single().toMessage().localState)
        // The third failure for this id turns it FAILED.
        store.failed(id)
        assertEquals("FAILED", store.all().single().toMessage().localState)
        store.remove(id)
        assertEquals(0, store.all().size)
    }

    @Test
    fun conversationRowsTakeNewMessages() {
        // Each message's text equals its id, so previews are checked by id.
        fun message(id: String, conversation: String, at: String, kind: String = "TEXT", deletedAt: String? = null) =
            MessageDto(id, conversation, "bea", kind, id, at, deletedAt = deletedAt)
        // A row whose two timestamps come from its single message, which is also its preview.
        fun row(id: String, latest: MessageDto) = ConversationDto(id, latest.createdAt, latest.createdAt, messages = listOf(latest))
        // increment false stands for the chat being open, and known marks a message that was
        // already counted.
        fun List<ConversationDto>.take(message: MessageDto, increment: Boolean = true, known: Boolean = false) =
            reconcileConversationRows(this, message, increment, known)

        var rows = listOf(row("a", message("m1", "a", "2025-01-02")), row("b", message("m0", "b", "2025-01-01")))
        // m2 is newer than b's preview, so b takes m2 as its preview, gains one unread and moves
        // above a.
        rows = rows.take(message("m2", "b", "2025-01-03"))
        assertEquals(listOf("b", "a"), rows.map { it.id })
        assertEquals(listOf("m2", "m1"), rows.map { it.messages.single().id })
        // An older message counts as unread but leaves the preview; an equal time replaces it.
        rows = rows.take(message("m3", "b", "2025-01-02"))
        // m3 is older than m2, so unread rises to 2 while the preview stays m2.
        assertEquals("m2" to 2, rows[0].messages.single().id to rows[0].unreadCount)
        rows = rows.take(message("m4", "a", "2025-01-02"))
        // m4 has the same time as a's preview m1, so it replaces m1, and a's unread becomes 1.
        assertEquals("m4" to 1, rows[1].messages.single().id to rows[1].unreadCount)
        // Known, SYSTEM and deleted messages and the open chat add no unread.
        rows = rows.take(message("m4", "a", "2025-01-04"), known = true)
            .take(message("m5", "a", "2025-01-05", kind = "SYSTEM"))
            .take(message("m6", "a", "2025-01-06", deletedAt = "2025-01-06"))
            .take(message("m7", "a", "2025-01-07"), increment = false)
        // m7 is the newest, so a moves to the top; its unread stays at the 1 from m4.
        assertEquals(listOf("a", "b"), rows.map { it.id })
        assertEquals("m7" to 1, rows[0].messages.single().id to rows[0].unreadCount)
    }

    @Test
    fun aMessageTakesItsTurnWithAListRefresh() = runBlocking {
        StandInAndroidKeyStore.install()
        // Counts the two list requests. The server handler blocks the second one until release
        // opens.
        val asked = CountDownLatch(2)
        val release = CountDownLatch(1)
        val server = LocalServer {
            asked.countDown()
            // The second refresh is answered with the list as it was before the message.
            if (asked.count == 0L) release.await()
            200 to """[{"id":"a","createdAt":"1","updatedAt":"1","participants":[],"messages":[{"id":"m1","conversationId":"a","senderId":"bea","kind":"TEXT","text":"m1","createdAt":"1","receipts":[],"reactionSummary":[]}]}]"""
        }
        val api = Retrofit.Builder().baseUrl(server.url).addConverterFactory(GsonConverterFactory.create()).build().create(ChatApi::class.java)
        val repository = ChatRepository(api, TokenStore(app), app) {}
        // The first refresh returns at once and fills the cache with m1.
        repository.refreshConversations()
        // The second refresh runs on IO and stalls in the server until release opens.
        val refresh = async(Dispatchers.IO) { repository.refreshConversations() }
        // Returns once the server holds the second request, so that refresh is in flight.
        asked.await()
        // Applied while the refresh's answer is held, the message waits for it and builds on it.
        val apply = launch(start = CoroutineStart.UNDISPATCHED) {
            repository.reconcileConversationMessage(MessageDto("m2", "a", "bea", "TEXT", "m2", "2"))
        }
        release.countDown()
        refresh.await()
        apply.join()
        server.close()
        // Had the held answer replaced the cache after the message, m1 would be the preview. m2
        // with one unread shows the message was applied on top of the refresh.
        assertEquals("m2" to 1, repository.conversationCache.value.single().let { it.messages.single().id to it.unreadCount })
    }

    /** RealtimeClient: a reconnect (a new network) while a connect is under way leaves one socket, which a disconnect ends. */
    @Test
    fun aReconnectDuringAConnectLeavesOneSocket() {
        val ann = Peer.create("Ann")
        val bea = Peer.create("Bea")
        // The chat lets the peer send a message after the disconnect, which a leftover socket
        // would deliver.
        val chat = Peer.befriend(bea, ann)
        val tokenAsked = CountDownLatch(1)
        val release = CountDownLatch(1)
        val asks = AtomicInteger()
        // The first connect waits for its token until the reconnect has come in.
        val client = RealtimeClient(app) {
            if (asks.getAndIncrement() == 0) { tokenAsked.countDown(); release.await() }
            ann.accessToken
        }
        val heard = CopyOnWriteArrayList<RealtimeEvent>()
        // UNDISPATCHED starts collecting before connect runs, so no event goes unheard.
        val listening = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) { client.events.collect { heard += it } }
        val connecting = thread { client.connect() }
        tokenAsked.await()
        // reconnect starts while the first connect is still waiting for its token.
        val reconnecting = thread { client.reconnect() }
        // BLOCKED means the reconnect thread is waiting for a monitor held by the connecting
        // thread. A thread that has already finished also lets the test go on.
        waitUntil { reconnecting.state == Thread.State.BLOCKED || !reconnecting.isAlive }
        release.countDown()
        connecting.join()
        reconnecting.join()
        waitUntil { RealtimeEvent.Connected in heard }
        // Time for a second socket, had one been built, to connect as well.
        Thread.sleep(1_000)
        // After disconnect no socket should remain, so the message sent next must produce no
        // NewMessage event.
        client.disconnect()
        bea.sendText(chat, "anyone?")
        Thread.sleep(1_000)
        listening.cancel()
        assertEquals(emptyList<RealtimeEvent>(), heard.filterIsInstance<RealtimeEvent.NewMessage>())
    }

    @Test
    fun failuresBecomeUserText() = runBlocking {
        // Known codes map to their own sentence; null and unknown codes share one fallback.
        assertEquals("No user was found with that username.", apiErrorMessage("user_not_found"))
        assertEquals(listOf("Request failed. Please try again."), listOf(null, "teapot").map(::apiErrorMessage).distinct())
        StandInAndroidKeyStore.install()
        val tokens = TokenStore(app)
        var ended = 0
        // /v1/me answers 403 account_unavailable, and every other path answers 404 user_not_found.
        val server = LocalServer { exchange ->
            if (exchange.requestURI.path == "/v1/me") 403 to """{"error":"account_unavailable"}""" else 404 to """{"error":"user_not_found"}"""
        }
        val api = Retrofit.Builder().baseUrl(server.url).addConverterFactory(GsonConverterFactory.create()).build().create(ChatApi::class.java)
        // The lambda runs when the repository ends the session, and ended counts those runs.
        val repository = ChatRepository(api, tokens, app) { ended++ }
        // Saved tokens give the repository a session to keep or end.
        tokens.save("access", "refresh")

        // Any other error keeps the session.
        assertEquals(AppResult.Failure("No user was found with that username.", 404), repository.findUser("nobody"))
        // The 404 leaves the access token in place and the callback unrun.
        assertEquals("access" to 0, tokens.accessToken to ended)
        // account_unavailable ends it.
        assertEquals(AppResult.Failure("This account is currently unavailable.", 403), repository.profile())
        // The access token is cleared and the callback runs once.
        assertEquals(null to 1, tokens.accessToken to ended)
        assertEquals(false, repository.hasSession)

        server.close()
        // With the server closed the request cannot connect, and the failure carries no status
        // code.
        assertEquals(AppResult.Failure("Can’t reach the server. Check your connection and try again."), repository.profile())
    }
}
