package com.pelbero.android.data

import com.pelbero.android.network.ConversationDto
import com.pelbero.android.network.MessageDto
import retrofit2.Response

/**
 * Applies one message to the row with its conversationId, and other rows pass through unchanged.
 * Rows are then deduplicated by id, keeping the first, and ordered by newest updatedAt.
 */
fun reconcileConversationRows(
    rows: List<ConversationDto>,
    message: MessageDto,
    incrementUnread: Boolean,
    knownMessage: Boolean,
): List<ConversationDto> = rows.map { row ->
    if (row.id != message.conversationId) {
        row
    } else {
        val newest = row.messages.firstOrNull()
        // An equal createdAt still replaces the preview, so a message with the same timestamp
        // wins. Older messages leave both the preview and updatedAt as they were.
        val shouldReplacePreview = newest == null || message.createdAt >= newest.createdAt
        // Unread count goes up by one only for an unknown, non-SYSTEM, undeleted message when
        // incrementUnread is set. This happens even if the message is older and keeps the current
        // preview.
        row.copy(
            messages = if (shouldReplacePreview) listOf(message) else row.messages,
            updatedAt = if (shouldReplacePreview) message.createdAt else row.updatedAt,
            unreadCount =
                row.unreadCount +
                    if (!knownMessage &&
                        incrementUnread &&
                        message.kind != "SYSTEM" &&
                        message.deletedAt == null
                    ) {
                        1
                    } else {
                        0
                    },
        )
    }
}.distinctBy { it.id }.sortedByDescending { it.updatedAt }

internal val PERMANENT_RECEIPT_CODES = setOf(403, 404, 410)
internal const val RECEIPT_MIN_INTERVAL_MS = 125L
private const val LOG_TAG = "ChatRepository"

// Orders receipt states so a receipt never moves a message backwards.
internal fun receiptRank(state: String?): Int = when (state) {
    "SENT" -> 1
    "DELIVERED" -> 2
    "READ" -> 3
    else -> 0
}

/**
 * Maps server error codes to user-facing text. Null and unrecognised codes get the generic retry
 * message.
 */
fun apiErrorMessage(error: String?): String = when (error) {
    "invalid_credentials" -> "Invalid email, username, or password."
    "email_already_exists" -> "An account with this email already exists."
    "invalid_username" -> "Use 3–24 lowercase letters, numbers, or underscores."
    "username_unavailable" -> "That username is already taken."
    "username_reserved" -> "That username is temporarily reserved."
    "invalid_token", "authentication_required" -> "Your session expired. Please log in again."
    "invalid_google_reauthentication" -> "Google identity verification failed."
    "google_identity_mismatch" -> "Google identity verification failed."
    "deletion_authorization_required" -> "Please verify your identity again."
    "invalid_deletion_password" -> "Incorrect password."
    "account_unavailable" -> "This account is currently unavailable."
    "user_not_found" -> "No user was found with that username."
    "conversation_not_found" -> "This conversation is no longer available. Refresh and try again."
    "message_not_found" -> "That message is no longer available."
    "reaction_not_available" -> "This message can’t be reacted to."
    "invalid_reaction" -> "That reaction isn’t available."
    "delete_not_allowed" -> "Only the sender can delete this message for everyone."
    "messaging_not_allowed" -> "Messaging is not allowed for this conversation."
    "calling_not_allowed" -> "Calling is not allowed for this conversation."
    "call_already_active" -> "This person is busy on another call."
    "user_busy" -> "This person is busy on another call."
    "call_unavailable" -> "Couldn’t reach this person."
    "call_not_found", "call_state_changed", "call_not_active", "invalid_call_state" ->
        "This call is no longer available."
    "file_size_invalid" -> "The selected file is larger than 20 MB."
    "file_type_invalid" -> "That file type isn’t supported."
    "audio_type_invalid" -> "This recording format isn’t supported. Please record it again."
    "audio_size_invalid", "media_too_large" -> "The voice recording is too large."
    "audio_duration_invalid" -> "The recording duration is invalid. Please record it again."
    "audio_decode_failed" -> "The recording couldn’t be read. Please record it again."
    "image_decode_failed", "image_file_required", "image_type_invalid" ->
        "That image couldn’t be uploaded. Please choose another."
    "image_size_invalid" -> "The selected image is too large."
    "invalid_display_name" -> "Display name must be 1–60 characters."
    "profile_update_conflict" -> "Your profile changed elsewhere. Refresh and try again."
    "validation_error" -> "Please check the information you entered."
    else -> "Request failed. Please try again."
}

/**
 * Takes the local date in the value's own offset, not UTC. Unparseable input falls back to its
 * first 10 characters, the length of yyyy-MM-dd.
 */
fun formatProfileDate(value: String): String = runCatching {
    java.time.OffsetDateTime
        .parse(value)
        .toLocalDate()
        .toString()
}.getOrDefault(value.take(10))

internal fun <T, R> Response<T>.map(transform: (T) -> R): Response<R> = if (isSuccessful) {
    // Keeps the original status code. A null body stays null and is never passed to transform.
    Response.success(code(), body()?.let(transform))
} else {
    Response.error(errorBody()!!, raw())
}
