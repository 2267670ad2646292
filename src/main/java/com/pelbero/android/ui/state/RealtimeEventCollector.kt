/*
 * Routes realtime events into the chat view model, dropping those for other conversations or other
 * users. A Connected event resubscribes to this conversation, resets presence, retries pending
 * work and then reloads. IncomingCall, CallSignal and RequestsChanged are ignored here.
 */
package com.pelbero.android.ui.state

import com.pelbero.android.network.RealtimeEvent

import kotlinx.coroutines.flow.FlowCollector

internal class RealtimeEventCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(event: RealtimeEvent) {
        when (event) {
            RealtimeEvent.Connected -> {
                // The order is: subscribe, reset presence, retry pending items, then reload the
                // initial data.
                viewModel.container.realtime.subscribe(viewModel.conversationId)
                viewModel.presencePublisher.onReconnect()
                viewModel.retryPending()
                viewModel.loadInitialInternal()
            }
            is RealtimeEvent.NewMessage -> {
                if (event.message.conversationId == viewModel.conversationId) {
                    viewModel.addRealtime(event.message)
                }
            }
            is RealtimeEvent.Receipt -> viewModel.updateReceipt(event.messageId, event.state)
            is RealtimeEvent.MessageDeleted -> {
                if (event.conversationId == viewModel.conversationId) {
                    viewModel.markDeleted(event.messageId, event.deletedAt)
                }
            }
            is RealtimeEvent.ReactionUpdate -> {
                if (event.update.conversationId == viewModel.conversationId) {
                    viewModel.applyReactionEvent(event.update)
                }
            }
            is RealtimeEvent.Presence -> {
                // Presence counts only when it comes from the other participant in this
                // conversation, so presence from anyone else is dropped.
                if (event.presence.conversationId == viewModel.conversationId &&
                    event.presence.userId == viewModel.otherUserId
                ) {
                    viewModel.applyPresence(event.presence.state)
                }
            }
            is RealtimeEvent.ProfileUpdated -> {
                // Profile updates are matched by user alone, not by conversation, and they replace
                // the remote display name and username.
                if (event.profile.userId == viewModel.otherUserId) {
                    viewModel.mutableState.value = viewModel.mutableState.value.copy(
                        remoteDisplayName = event.profile.displayName,
                        remoteUsername = event.profile.username,
                    )
                }
            }
            is RealtimeEvent.CallState -> {
                // Reload once the call in this conversation is no longer active.
                if (event.call.conversationId == viewModel.conversationId &&
                    event.call.state !in setOf("RINGING", "CONNECTING", "CONNECTED")
                ) {
                    // Any state string outside the three listed triggers a reload, including one
                    // the app does not recognize.
                    viewModel.loadInitialInternal()
                }
            }
            is RealtimeEvent.IncomingCall,
            is RealtimeEvent.CallSignal,
            RealtimeEvent.RequestsChanged,
            -> Unit
        }
    }
}
