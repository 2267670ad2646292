/*
 * Keeps one token-authenticated Socket.IO connection and turns its server events into typed
 * RealtimeEvent values on a shared flow. connect builds the socket and its handlers, and each
 * handler parses the first payload argument with Gson before emitting through tryEmit. reconnect
 * tears the socket down and rebuilds it, and a default-network callback also triggers it. connect,
 * disconnect and reconnect share the socket under the instance lock, while subscribe and
 * sendPresence read it without locking.
 */
package com.pelbero.android.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

class RealtimeClient(context: Context, private val tokenProvider: () -> String?) {
    /**
     * With 64 extra slots, tryEmit from socket callbacks succeeds until 64 events wait on a slow
     * collector. Past that it returns false and the event is lost, and events emitted while
     * nothing collects are not kept.
     */
    private val mutableEvents = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RealtimeEvent> = mutableEvents
    private var socket: Socket? = null
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    init {
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Each newly available default network rebuilds the connection, which can also happen
            // right after registration when a default network already exists.
            override fun onAvailable(network: Network) = reconnect()
        })
    }

    @Synchronized
    fun connect() {
        // A socket that is still connecting reports false here, so it is torn down and replaced.
        if (socket?.connected() == true) return
        disconnect()
        // Without a token the client stays disconnected until a later connect or reconnect call.
        val token = tokenProvider() ?: return
        // Socket.IO retries on its own up to 20 times, starting at a 1000 ms delay that is capped
        // at 10000 ms.
        val options = IO.Options.builder()
            .setAuth(mapOf("token" to token))
            .setReconnection(true)
            .setReconnectionAttempts(20)
            .setReconnectionDelay(1000)
            .setReconnectionDelayMax(10000)
            .build()

        // A system property, when set, overrides the default server URL.
        socket = IO.socket(System.getProperty("chat.realtime.url") ?: "https://realtime.chat-server.example/", options).apply {
            on(Socket.EVENT_CONNECT) {
                Log.i("ClearChatRealtime", "connected socketId=${id()}")
                mutableEvents.tryEmit(RealtimeEvent.Connected)
            }
            on("message:new") { parse<MessageDto>(it.firstOrNull())?.let { message -> mutableEvents.tryEmit(RealtimeEvent.NewMessage(message)) } }
            on("message:deleted") {
                val payload = parse<MessageDeletedDto>(it.firstOrNull())
                if (payload != null) mutableEvents.tryEmit(RealtimeEvent.MessageDeleted(payload.messageId, payload.conversationId, payload.deletedAt))
            }
            on("reaction:update") { parse<ReactionUpdateDto>(it.firstOrNull())?.let { reaction -> mutableEvents.tryEmit(RealtimeEvent.ReactionUpdate(reaction)) } }
            // This update carries nothing that is parsed; it only signals that requests changed.
            on("request:update") { mutableEvents.tryEmit(RealtimeEvent.RequestsChanged) }
            on("call:incoming") {
                val dto = parse<CallDto>(it.firstOrNull())
                if (dto != null) {
                    Log.i("ClearChatRealtime", "incoming_received callId=${dto.id} state=${dto.state}")
                    mutableEvents.tryEmit(RealtimeEvent.IncomingCall(dto))
                } else {
                    Log.w("ClearChatRealtime", "incoming_parse_failed")
                }
            }
            on("call:state") { parse<CallDto>(it.firstOrNull())?.let { call -> mutableEvents.tryEmit(RealtimeEvent.CallState(call)) } }
            on("call:signal") { parse<CallSignalDto>(it.firstOrNull())?.let { signal -> mutableEvents.tryEmit(RealtimeEvent.CallSignal(signal)) } }
            // Both receipt events share one payload type, and the state string comes from the
            // event name.
            on("receipt:delivered") { receipt(it.firstOrNull(), "DELIVERED") }
            on("receipt:read") { receipt(it.firstOrNull(), "READ") }
            on("presence:update") { parse<PresenceDto>(it.firstOrNull())?.let { presence -> mutableEvents.tryEmit(RealtimeEvent.Presence(presence)) } }
            on("profile:updated") { parse<ProfileUpdatedDto>(it.firstOrNull())?.let { profile -> mutableEvents.tryEmit(RealtimeEvent.ProfileUpdated(profile)) } }
            connect()
        }
    }

    /**
     * This does nothing while no socket exists.
     */
    fun subscribe(conversationId: String) { socket?.emit("conversation:subscribe", conversationId) }
    fun sendPresence(conversationId: String, state: String) {
        val body = JSONObject().put("conversationId", conversationId).put("state", state)
        val activeSocket = socket
        // Presence is dropped, not queued, when the socket is not connected.
        if (activeSocket?.connected() == true) {
            Log.d("ClearChatRealtime", "presence_publish conversationId=$conversationId state=$state socketId=${activeSocket.id()}")
            activeSocket.emit("presence:update", body)
        } else {
            Log.d("ClearChatRealtime", "presence_deferred conversationId=$conversationId state=$state connected=false")
        }
    }
    /**
     * Handlers are removed before disconnecting, so a closing socket emits no further events into
     * the flow.
     */
    @Synchronized fun disconnect() { socket?.off(); socket?.disconnect(); socket = null }
    @Synchronized fun reconnect() { disconnect(); connect() }
    /**
     * A payload that fails to parse produces no event.
     */
    private fun receipt(value: Any?, state: String) { parse<RealtimeReceiptDto>(value)?.let { mutableEvents.tryEmit(RealtimeEvent.Receipt(it.messageId, state)) } }
    // Returns null when the payload can't be mapped to T.
    private inline fun <reified T> parse(value: Any?): T? = runCatching { Gson().fromJson(value.toString(), T::class.java) }.getOrNull()
}
