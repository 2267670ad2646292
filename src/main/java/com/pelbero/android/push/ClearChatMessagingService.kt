/*
 * Receives Firebase Cloud Messaging callbacks and routes each data push by its "type" field. An
 * "incoming_message" push marks the message delivered in the background and hands it to
 * MessageNotifications.post. A "reaction" push goes to MessageNotifications.postReaction. A
 * "call_state" push asks the call component to reconcile, and a validated "incoming_call" push
 * restores the call before the callback returns. Every handler reaches its services through the
 * application's shared container, and token refreshes go to its push token registry.
 */
package com.pelbero.android.push

import android.util.Log
import com.pelbero.android.ClearChatApplication
import com.pelbero.android.call.CallDiagnostics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ClearChatMessagingService : FirebaseMessagingService() {
    /**
     * Only a fixed marker is logged, never the token itself, before the token is passed to the
     * container's registry.
     */
    override fun onNewToken(token: String) {
        Log.i("ClearChatPush", "fcm_token_refreshed")
        (application as ClearChatApplication).container.pushTokens.register(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.i(
            "ClearChatPush",
            "push_received type=${message.data["type"].orEmpty()} priority=${message.priority} originalPriority=${message.originalPriority}"
        )
        // Each branch ends in a return, so at most one handler runs per push. Any type not matched
        // here falls through to the incoming_call check and is dropped.
        if (message.data["type"] == "incoming_message") {
            // A payload that lacks messageId or conversationId is dropped silently, with no
            // delivery mark and no notification.
            val messageId = message.data["messageId"] ?: return
            val conversationId = message.data["conversationId"] ?: return
            val container = (application as ClearChatApplication).container
            // A fresh IO-dispatched scope keeps this callback from waiting on markDelivered, so
            // the notification is posted without waiting for the delivery mark.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { container.repository.markDelivered(messageId) }
            // The open conversation is passed along so that post can skip the notification while
            // the user is viewing that conversation.
            MessageNotifications.post(
                this, messageId, conversationId,
                message.data["senderId"].orEmpty(), message.data["senderName"] ?: "Charlo",
                container.activeConversation.value
            )
            return
        }
        if (message.data["type"] == "reaction") {
            val messageId = message.data["messageId"] ?: return
            val conversationId = message.data["conversationId"] ?: return
            val container = (application as ClearChatApplication).container
            MessageNotifications.postReaction(
                context = this,
                messageId = messageId,
                conversationId = conversationId,
                reactorId = message.data["reactorId"].orEmpty(),
                reactorName = message.data["reactorName"] ?: "Someone",
                emoji = message.data["emoji"].orEmpty(),
                reactionKey = message.data["reactionKey"] ?: messageId,
                activeConversation = container.activeConversation.value
            )
            return
        }
        if (message.data["type"] == "call_state") {
            val callId = message.data["callId"] ?: return
            Log.i("ClearChatPush", "call_state_received callId=$callId state=${message.data["state"].orEmpty()}")
            CallDiagnostics.record(this, "fcm_call_state_received", callId)
            val container = (application as ClearChatApplication).container
            // Only the call id and a source label are passed on; the payload's state value is
            // logged but not used here.
            container.calls.reconcile(callId, "fcm_state")
            return
        }
        if (message.data["type"] != "incoming_call") return
        // A callId is kept only if it parses as a UUID. For example, "abc" fails UUID.fromString,
        // becomes null and is recorded as invalid_call_id.
        val callId = message.data["callId"]?.takeIf {
            runCatching { UUID.fromString(it) }.isSuccess
        }
        if (callId == null) {
            CallDiagnostics.record(this, "fcm_incoming_rejected", detail = "reason=invalid_call_id")
            return
        }
        Log.i("ClearChatPush", "incoming_call_received callId=$callId")
        CallDiagnostics.record(
            this,
            "fcm_incoming_received",
            callId,
            "priority=${message.priority} originalPriority=${message.originalPriority}"
        )
        // runBlocking holds onMessageReceived until the restore finishes. runCatching turns any
        // thrown error into a diagnostics entry that carries only the exception's class name, so
        // the error does not leave the service.
        runCatching {
            runBlocking {
                (application as ClearChatApplication).container.calls.restoreIncomingNow(callId, "fcm")
            }
        }.onFailure { error ->
            CallDiagnostics.record(
                this,
                "fcm_incoming_restore_failed",
                callId,
                "type=${error::class.java.simpleName}"
            )
        }
    }
}
