/*
 * Plays another account against the server from the test JVM. create registers a fresh user, and
 * befriend carries a message request through to acceptance and returns the conversation. send,
 * list and raw are layers over bytes, which uses one shared OkHttp client. A socket connection is
 * optional: its listeners queue events, and awaitEvent drains them while AppTest.waitUntil keeps
 * the app's main looper running. register must run before any authenticated call, because it sets
 * accessToken and id.
 */
package com.pelbero.android.support

import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Another person on the stub server, played through its API as that person's device would:
 * REST for actions and a socket.io connection for what the server pushes to them.
 */
class Peer(val name: String, val username: String, val email: String, val password: String) {
    lateinit var id: String
    lateinit var accessToken: String
    private var socket: Socket? = null
    /**
     * Socket listener threads fill this queue and awaitEvent drains it on the test thread, so it
     * must be thread-safe.
     */
    private val events = LinkedBlockingQueue<Pair<String, JSONObject>>()

    fun register(): Peer = apply {
        val body = JSONObject().put("displayName", name).put("username", username).put("email", email).put("password", password)
        val tokens = send("POST", "v1/auth/register", body, auth = false)
        accessToken = tokens.getString("accessToken")
        // The id comes from a second, authenticated call that uses the token just stored.
        id = send("GET", "v1/me").getString("id")
    }

    fun send(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject =
        JSONObject(raw(method, path, body, auth).ifBlank { "{}" })

    fun list(path: String): JSONArray = JSONArray(raw("GET", path, null, true))

    fun raw(method: String, path: String, body: JSONObject?, auth: Boolean = true): String =
        bytes(method, path, body?.toString()?.toRequestBody("application/json".toMediaType()), auth).decodeToString()

    /** The server's answer as bytes, for any request body (JSON, or a form for an upload). */
    fun bytes(method: String, path: String, body: RequestBody? = null, auth: Boolean = true): ByteArray {
        // OkHttp refuses a body on GET but requires one on POST, PUT and PATCH, so those get an
        // empty body when none is given.
        val request = Request.Builder().url(StubServer.url + path).method(method, body ?: if (method == "GET") null else "".toRequestBody())
        if (auth) request.header("Authorization", "Bearer $accessToken")
        client.newCall(request.build()).execute().use { response ->
            val bytes = response.body!!.bytes()
            // Any non-2xx status throws with the method, path, code and body, so a failing server
            // call fails the test at once.
            check(response.isSuccessful) { "$method $path -> ${response.code} ${bytes.decodeToString()}" }
            return bytes
        }
    }

    /** Listens as this person's device does; events wait in a queue for [awaitEvent]. */
    fun connect(): Peer = apply {
        val options = IO.Options.builder().setAuth(mapOf("token" to accessToken)).build()
        socket = IO.socket(StubServer.url, options).apply {
            // Each listed event is queued with its first argument when that is a JSON object, and
            // otherwise with an empty object.
            for (name in EVENT_NAMES) on(name) { args -> events.add(name to (args.firstOrNull() as? JSONObject ?: JSONObject())) }
            connect()
        }
        // Returns only after the connect event arrives, so later emits go over an open socket.
        awaitEvent("connect")
    }

    fun emit(event: String, payload: Any) {
        socket!!.emit(event, payload)
    }

    /** Waits for [name] matching [match] while the app runs on (the test holds its main thread). */
    fun awaitEvent(name: String, seconds: Long = 20, match: (JSONObject) -> Boolean = { true }): JSONObject {
        var heard: JSONObject? = null
        AppTest.waitUntil(seconds) {
            // Polling drains the queue and drops events that don't match, so an earlier event
            // can't be awaited once a later one has been.
            heard = generateSequence { events.poll() }.firstOrNull { it.first == name && match(it.second) }?.second
            heard != null
        }
        return heard!!
    }

    fun disconnect() {
        socket?.off(); socket?.disconnect(); socket = null
    }

    /** The conversation with another account, once a request between them was accepted. */
    fun conversationWith(otherId: String): String = list("v1/conversations").let { rows ->
        (0 until rows.length()).map { rows.getJSONObject(it) }.first { row ->
            val participants = row.getJSONArray("participants")
            (0 until participants.length()).any { participants.getJSONObject(it).getString("userId") == otherId }
        }.getString("id")
    }

    /** Sends a text as this person and returns the server's message. */
    fun sendText(conversationId: String, text: String): JSONObject =
        send("POST", "v1/conversations/$conversationId/messages", JSONObject().put("text", text))

    companion object {
        private val counter = AtomicInteger()
        private val client = OkHttpClient()
        private val EVENT_NAMES = listOf(
            Socket.EVENT_CONNECT, "message:new", "message:deleted", "reaction:update", "request:update",
            "receipt:delivered", "receipt:read", "presence:update", "profile:updated",
            "call:incoming", "call:state", "call:signal",
        )

        /** A fresh account with a unique username, registered on the stub server. */
        fun create(name: String): Peer {
            val handle = handle(name)
            return Peer(name, handle, "$handle@example.com", "password-$handle").register()
        }

        /** A username no one has taken. */
        fun handle(name: String) = name.lowercase().filter(Char::isLetter) + "_" + counter.incrementAndGet() + "_" + (1000..9999).random()

        /** Two accounts whose message request was accepted: returns their conversation id. */
        fun befriend(sender: Peer, recipient: Peer): String {
            sender.send("POST", "v1/message-requests", JSONObject().put("username", recipient.username))
            val requests = recipient.list("v1/message-requests")
            // Picks this sender's request by id, since the recipient may hold others.
            val request = (0 until requests.length()).map { requests.getJSONObject(it) }
                .first { it.getJSONObject("sender").getString("id") == sender.id }
            recipient.send("POST", "v1/message-requests/${request.getString("id")}/accept")
            // Looked up from the sender's side, by finding the recipient's id among each
            // conversation's participants.
            return sender.conversationWith(recipient.id)
        }
    }
}
