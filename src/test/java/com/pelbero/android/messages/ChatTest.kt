/*
 * Base class for chat UI tests. Each test gets fresh peers, with bea's socket open, and a
 * conversation between them; openChat then signs ann in and brings that chat up. The app's REST
 * traffic goes through Gateway, a loopback proxy in front of the stub server, because
 * chat.server.url points at it before the class's tests and is pointed back afterwards. Tests
 * stage failures by switching Gateway offline or holding uploads, and reopenGateway restores it
 * after each test, since the object and its sockets last for the whole run.
 */
package com.pelbero.android.messages

import android.net.ConnectivityManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.pelbero.android.MainActivity
import com.pelbero.android.support.AppTest
import com.pelbero.android.support.Peer
import com.pelbero.android.support.StubServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * The app signed in as Ann, in her chat with Bea (a Peer whose socket is open). The app's REST
 * calls go through [Gateway], which can drop off the network or hold an upload.
 */
abstract class ChatTest : AppTest() {
    val ann = Peer.create("Ann")
    /**
     * bea connects so tests can await her realtime events; ann does not, so she must connect first
     * wherever she awaits events.
     */
    val bea = Peer.create("Bea").connect()
    /**
     * The conversation id used in the server paths below.
     */
    val chat = Peer.befriend(bea, ann)
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Signs Ann in, opens Chats and taps [who]'s name, after [before] ran on the server. */
    fun openChat(who: Peer = bea, before: () -> Unit = {}) {
        // Runs before sign-in and launch, so whatever it creates on the server is already there
        // when the app first loads.
        before()
        signIn(ann)
        scenario = launch()
        waitForText(who.name)
        tap(who.name)
        waitForText("Message")
    }

    @After
    fun reopenGateway() {
        Gateway.online = true
        Gateway.held = false
    }

    /**
     * The unmerged tree finds text inside nodes that merge their children.
     */
    fun text(value: String): SemanticsNodeInteraction = compose.onNodeWithText(value, useUnmergedTree = true)

    /**
     * Fails unless exactly one node accepts text input.
     */
    fun type(value: String) = compose.onNode(hasSetTextAction()).performTextInput(value)

    /**
     * Returns zero when nothing matches, where text() would fail on use.
     */
    fun count(value: String) = compose.onAllNodesWithText(value, useUnmergedTree = true).fetchSemanticsNodes().size

    fun longPress(value: String) {
        waitForText(value)
        text(value).performTouchInput { longClick() }
    }

    fun scrollTo(value: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(value))
    }

    /** The message with [text] as [peer] sees it on the server. */
    fun serverMessage(peer: Peer, text: String): JSONObject {
        val page = peer.send("GET", "v1/conversations/$chat/messages?limit=100").getJSONArray("messages")
        // Only the first 100 messages are searched, and first throws if none has the text.
        return (0 until page.length()).map { page.getJSONObject(it) }.first { it.optString("text") == text }
    }

    /** A default network (re)appears, as the device reports when it is back online. */
    fun networkBack() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Every callback the app registered hears onAvailable, the same signal a real reconnection
        // gives.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
    }

    /** The network between the app and the server's REST side. */
    object Gateway {
        /**
         * Checked per new connection, so switching it affects only the next connection; offline()
         * also cuts the live ones.
         */
        @Volatile var online = true
        /** Holds what the app sends (an upload stalls part way) until cleared. */
        @Volatile var held = false
        /** Messages the app tried to send while offline. */
        val sends = AtomicInteger()
        /**
         * Both ends of every proxied connection, kept so offline() can close them.
         */
        private val links = ConcurrentHashMap.newKeySet<Socket>()
        private val listener = ServerSocket().apply {
            // A small window, so a held upload stalls early.
            receiveBufferSize = 64 * 1024
            // Port 0 picks a free port, which url then reads back.
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        }
        val url = "http://127.0.0.1:${listener.localPort}/"

        init {
            // Accepts forever on a daemon thread, one connection at a time. serve returns quickly
            // because each proxied link gets its own threads.
            thread(isDaemon = true) { while (true) serve(listener.accept()) }
        }

        fun offline() {
            online = false
            // The count restarts at each switch, so sends counts only attempts made since the
            // network dropped.
            sends.set(0)
            links.forEach(Socket::close)
        }

        private fun serve(client: Socket) {
            if (!online) {
                // Only the request line is read; the connection then dies as on a dead network.
                val line = client.getInputStream().bufferedReader().readLine().orEmpty()
                // Only message posts count, such as "POST /v1/conversations/x/messages HTTP/1.1".
                // The trailing space in the pattern means media uploads do not match.
                if (Regex("POST /v1/conversations/[^/]+/messages ").containsMatchIn(line)) sends.incrementAndGet()
                return client.close()
            }
            // Each client connection gets its own connection to the stub server.
            val server = Socket("127.0.0.1", URI(StubServer.url).port)
            links += listOf(client, server)
            // Two pumps copy bytes, one in each direction. When either side closes, both sockets
            // are closed, so the other pump's read fails and it ends too.
            for ((from, to) in listOf(client to server, server to client)) thread(isDaemon = true) {
                val buffer = ByteArray(8192)
                // Errors from a closed socket end the loop quietly.
                runCatching {
                    while (true) {
                        val read = from.getInputStream().read(buffer)
                        if (read < 0) break
                        // Only the upload direction waits, and only after it has read a chunk.
                        // Because it stops reading, the app's writes back up into the socket
                        // buffers and stall.
                        while (held && from === client) Thread.sleep(5)
                        to.getOutputStream().write(buffer, 0, read)
                    }
                }
                from.close()
                to.close()
            }
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun throughGateway() {
            // Runs before any test launches the app; touching Gateway here for the first time also
            // starts its listener.
            System.setProperty("chat.server.url", Gateway.url)
        }

        @AfterClass
        @JvmStatic
        fun direct() {
            // Later test classes go straight to the stub server.
            System.setProperty("chat.server.url", StubServer.url)
        }
    }
}
