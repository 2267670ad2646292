/*
 * Models the events a realtime connection can emit as one sealed set of variants, so a when over
 * it can cover every case without an else branch and must grow when a variant is added.
 */
package com.pelbero.android.network

sealed interface RealtimeEvent {
    /**
     * Payload-free variants are data objects, so they compare equal by type alone.
     */
    data object Connected : RealtimeEvent
    data class NewMessage(val message: MessageDto) : RealtimeEvent
    data class MessageDeleted(
        val messageId: String,
        val conversationId: String,
        val deletedAt: String,
    ) : RealtimeEvent
    data class Receipt(val messageId: String, val state: String) : RealtimeEvent
    data object RequestsChanged : RealtimeEvent
    data class Presence(val presence: PresenceDto) : RealtimeEvent
    data class ProfileUpdated(val profile: ProfileUpdatedDto) : RealtimeEvent
    data class ReactionUpdate(val update: ReactionUpdateDto) : RealtimeEvent
    data class IncomingCall(val call: CallDto) : RealtimeEvent
    data class CallState(val call: CallDto) : RealtimeEvent
    data class CallSignal(val signal: CallSignalDto) : RealtimeEvent
}
