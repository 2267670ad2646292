/*
 * Wraps the chat HTTP API in suspend calls that return AppResult, and keeps two observable caches:
 * conversation rows, and the first message page of each conversation. Most calls pass through
 * request or requestUnit into safe, which turns thrown ApiFailure, network and other exceptions
 * into Failure values. requireBody turns non-2xx replies into ApiFailure with user-facing text
 * from apiErrorMessage. Conversation refreshes and server-confirmed messages write the caches
 * under one mutex, so a stale refresh can't overwrite a newer message. Receipts go through a
 * ReceiptCoordinator, and logout, account deletion and an account_unavailable error clear the
 * tokens and then call onUnauthorized.
 */
package com.pelbero.android.data

import android.content.Context
import android.util.Log
import com.pelbero.android.media.PreparedMedia
import com.pelbero.android.media.ProgressRequestBody
import com.pelbero.android.network.ApiError
import com.pelbero.android.network.AvatarUpdateDto
import com.pelbero.android.network.CallDto
import com.pelbero.android.network.CallSignalDto
import com.pelbero.android.network.CallSignalRequest
import com.pelbero.android.network.ChatApi
import com.pelbero.android.network.ChatIdAvailabilityDto
import com.pelbero.android.network.ChatIdRequest
import com.pelbero.android.network.ConversationDto
import com.pelbero.android.network.CurrentPasswordRequest
import com.pelbero.android.network.DeletionGoogleReauthRequest
import com.pelbero.android.network.ForwardMessageBody
import com.pelbero.android.network.GoogleAuthRequest
import com.pelbero.android.network.IceServersDto
import com.pelbero.android.network.LoginRequest
import com.pelbero.android.network.LogoutRequest
import com.pelbero.android.network.MessageDto
import com.pelbero.android.network.MessagePageDto
import com.pelbero.android.network.MessageRequestBody
import com.pelbero.android.network.MessageRequestDto
import com.pelbero.android.network.PasswordRecoveryRequest
import com.pelbero.android.network.PasswordResetRequest
import com.pelbero.android.network.ProfileDto
import com.pelbero.android.network.ProfileUpdateRequest
import com.pelbero.android.network.PublicUserDto
import com.pelbero.android.network.PushTokenBody
import com.pelbero.android.network.ReactionBody
import com.pelbero.android.network.ReactionDetailsDto
import com.pelbero.android.network.ReactionUpdateDto
import com.pelbero.android.network.ReadConversationResponse
import com.pelbero.android.network.RegisterRequest
import com.pelbero.android.network.SendMessageBody
import com.pelbero.android.network.StartCallRequest
import com.pelbero.android.network.TokenStore
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MultipartBody
import retrofit2.Response
import java.io.IOException
import java.util.UUID

/**
 * Returns the rows with the message applied to the row of its conversation. The preview is
 * replaced when the message is at least as new as the current newest one. Unread grows by one only
 * for a message not seen before, with incrementUnread set, that isn't SYSTEM and isn't deleted.
 * Example: unreadCount 2 becomes 3 for a fresh text message but stays 2 if knownMessage is true. A
 * message whose conversation has no row changes nothing, and no row is added. The result keeps the
 * first row per id, sorted by newest updatedAt first.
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
        // An empty preview list always takes the message, and equal createdAt also replaces it. An
        // older message keeps both the preview and updatedAt, so the row's place in the sort
        // doesn't move.
        val shouldReplacePreview = newest == null || message.createdAt >= newest.createdAt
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

/**
 * Failure status codes that make submitReceipt report PermanentFailure instead of
 * RetryableFailure.
 */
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
 * Maps a server error code to the text shown to the user. Null and any unlisted code fall back to
 * the generic message, and several codes share one text.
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
 * Reduces an ISO-8601 timestamp with an offset to its date in that offset, dropping the time. If
 * parsing fails, the first ten characters come back, or the whole string when it is shorter.
 */
fun formatProfileDate(value: String): String = runCatching {
    java.time.OffsetDateTime
        .parse(value)
        .toLocalDate()
        .toString()
}.getOrDefault(value.take(10))

/**
 * Changes the body type of a Retrofit response while keeping its status. A success keeps its code
 * and transforms a non-null body; a null body stays null, so requireBody later reports it as
 * empty. A failure is rebuilt from its unread error body and raw response, so requireBody can
 * still parse the server error code.
 */
internal fun <T, R> Response<T>.map(transform: (T) -> R): Response<R> = if (isSuccessful) {
    Response.success(code(), body()?.let(transform))
} else {
    Response.error(errorBody()!!, raw())
}

/**
 * onUnauthorized runs only after the tokens are cleared, so hasSession is already false inside it.
 */
class ChatRepository(
    internal val api: ChatApi,
    private val tokens: TokenStore,
    context: Context,
    private val onUnauthorized: () -> Unit,
) {
    /**
     * Local queue of unsent messages: enqueueMessage adds to it, and sendPending removes an entry
     * on success or marks it failed.
     */
    private val pendingStore = PendingMessageStore(context)
    /**
     * Only refreshConversations replaces this list wholesale; the other writers patch individual
     * rows or drop them.
     */
    private val _conversationCache = MutableStateFlow<List<ConversationDto>>(emptyList())
    val conversationCache: StateFlow<List<ConversationDto>> = _conversationCache.asStateFlow()
    /**
     * Serialises refreshConversations with reconcileConversationMessage; updateProfile also waits
     * on it through refreshConversations.
     */
    private val conversationRefresh = Mutex()
    /**
     * First message page per conversation id. Only refreshMessages fills it, and the reconcile
     * calls patch it.
     */
    private val _messageCache = MutableStateFlow<Map<String, MessagePageDto>>(emptyMap())
    val messageCache: StateFlow<Map<String, MessagePageDto>> = _messageCache.asStateFlow()
    /**
     * One mutex per conversation id, created on the first refresh, so refreshes of different
     * conversations don't wait on each other. It is emptied along with the session cache.
     */
    private val messageRefreshes = mutableMapOf<String, Mutex>()
    private val receiptCoordinator = ReceiptCoordinator()

    /**
     * True whenever an access token is stored; this doesn't check whether the token is still
     * valid.
     */
    val hasSession: Boolean get() = tokens.accessToken != null
    val accessToken: String? get() = tokens.accessToken

    suspend fun register(
        name: String,
        username: String,
        email: String,
        password: String,
    ): AppResult<Unit> = safe {
        // A blank email or name is sent as null. The username is trimmed, loses one leading @ and
        // is lowercased, so " @Alice_1 " is sent as "alice_1".
        val response = api.register(
            RegisterRequest(
                email = email.trim().takeIf(String::isNotBlank),
                password = password,
                displayName = name.trim().takeIf(String::isNotBlank),
                username = username.trim().removePrefix("@").lowercase(),
            ),
        )
        val body = response.requireBody()
        val accessToken = body.accessToken
        val refreshToken = body.refreshToken
        // Both tokens must be present. The thrown ApiFailure has no error code, so safe turns it
        // into a Failure without signing out.
        if (accessToken == null || refreshToken == null) {
            throw ApiFailure("Invalid registration response", response.code())
        }
        tokens.save(accessToken, refreshToken)
    }

    suspend fun login(identifier: String, password: String): AppResult<Unit> = safe {
        // A non-2xx reply throws from requireBody before any token is saved.
        val response = api.login(LoginRequest(identifier.trim(), password))
        val body = response.requireBody()
        tokens.save(body.accessToken, body.refreshToken)
    }

    /**
     * This call doesn't go through safe: server error codes become GoogleAuthResult variants
     * instead of AppResult. Only IOException is caught here, so other exceptions reach the caller.
     */
    suspend fun googleLogin(
        idToken: String,
        currentPassword: String? = null,
    ): GoogleAuthResult = try {
        val response = api.googleAuth(GoogleAuthRequest(idToken, currentPassword))
        if (response.isSuccessful) {
            val body = response.body() ?: return GoogleAuthResult.Failure("Invalid server response")
            tokens.save(body.accessToken, body.refreshToken)
            GoogleAuthResult.Authenticated
        } else {
            // An error body that is unreadable or not JSON yields null, which falls through to the
            // generic failure text.
            val code = runCatching {
                Gson().fromJson(response.errorBody()?.string(), ApiError::class.java)?.error
            }.getOrNull()
            when (code) {
                "account_link_confirmation_required" -> GoogleAuthResult.ConfirmationRequired
                "invalid_link_confirmation" -> GoogleAuthResult.Failure("That Charlo password is incorrect.")
                "google_account_collision" -> GoogleAuthResult.Failure(
                    "This Google account can’t be linked safely. Sign in with your existing Charlo account or contact support.",
                )
                "google_auth_not_configured" -> GoogleAuthResult.Failure(
                    "Google Sign-In is not configured on the server yet.",
                )
                else -> GoogleAuthResult.Failure("Google Sign-In failed. Please try again.")
            }
        }
    } catch (_: IOException) {
        GoogleAuthResult.Failure("Can’t reach the server. Check your connection and try again.")
    }

    suspend fun requestPasswordRecovery(email: String): AppResult<String> = request {
        // Only the message text of the reply is returned.
        api.requestPasswordRecovery(PasswordRecoveryRequest(email.trim())).map { it.message }
    }

    suspend fun resetPassword(email: String, code: String, newPassword: String): AppResult<Unit> =
        requestUnit {
            api.resetPassword(PasswordResetRequest(email.trim(), code.trim(), newPassword))
        }

    suspend fun profile(): AppResult<ProfileDto> = request { api.profile() }

    /**
     * Handles errors itself so a username cooldown can name the next allowed date. Other codes use
     * apiErrorMessage, and only IOException is caught.
     */
    suspend fun updateProfile(displayName: String, username: String): AppResult<ProfileDto> = try {
        val response = api.updateProfile(ProfileUpdateRequest(displayName.trim(), username.trim()))
        if (!response.isSuccessful) {
            val body = runCatching {
                Gson().fromJson(response.errorBody()?.string(), ApiError::class.java)
            }.getOrNull()
            // The cooldown text needs both the code and nextUsernameChangeAt. Without the date it
            // falls to apiErrorMessage, which has no entry for this code and gives the generic
            // text.
            val message = if (
                body?.error == "username_change_cooldown" && body.nextUsernameChangeAt != null
            ) {
                "You can change your username again on ${formatProfileDate(body.nextUsernameChangeAt)}."
            } else {
                apiErrorMessage(body?.error)
            }
            AppResult.Failure(message, response.code())
        } else {
            val profile = response.body() ?: return AppResult.Failure(
                "Empty server response",
                response.code(),
            )
            // Refreshes the conversation rows before returning. The refresh result is ignored, so
            // a failed refresh still returns Success with the new profile.
            refreshConversations()
            AppResult.Success(profile)
        }
    } catch (_: IOException) {
        AppResult.Failure("Can’t reach the server. Check your connection and try again.")
    }

    suspend fun uploadAvatar(
        media: PreparedMedia,
        progress: (Float) -> Unit,
    ): AppResult<AvatarUpdateDto> = request {
        // The file is sent as a multipart part named file, with the progress callback handed to
        // ProgressRequestBody.
        api.uploadAvatar(
            MultipartBody.Part.createFormData(
                "file",
                media.filename,
                ProgressRequestBody(media, progress),
            ),
        )
    }

    suspend fun chatIdAvailability(value: String): AppResult<ChatIdAvailabilityDto> = request {
        api.chatIdAvailability(value)
    }

    suspend fun chooseChatId(value: String): AppResult<String> = request {
        // The reply is reduced to its chatId.
        api.chooseChatId(ChatIdRequest(value)).map { it.chatId }
    }

    suspend fun findUser(value: String): AppResult<PublicUserDto> = request { api.findUser(value) }

    suspend fun sendRequest(username: String): AppResult<Unit> = request {
        // .map { } swaps a non-null body for Unit. A success with no body still fails requireBody
        // as an empty response, unlike calls made with requestUnit.
        api.sendMessageRequest(MessageRequestBody(username)).map { }
    }

    suspend fun requests(): AppResult<List<MessageRequestDto>> = request { api.messageRequests() }

    suspend fun actOnRequest(id: String, accept: Boolean): AppResult<Unit> = request {
        // The action path segment is either accept or reject.
        api.actOnRequest(id, if (accept) "accept" else "reject").map { }
    }

    /**
     * Fetches without touching the cache; refreshConversations is the caching variant.
     */
    suspend fun conversations(): AppResult<List<ConversationDto>> = request { api.conversations() }

    /**
     * A failed fetch leaves the previous cache in place and is returned as it is.
     */
    suspend fun refreshConversations(): AppResult<List<ConversationDto>> = conversationRefresh.withLock {
        val result = conversations()
        if (result is AppResult.Success) _conversationCache.value = result.value
        result
    }

    /**
     * Changes only the local cache; no request is sent.
     */
    fun clearUnread(conversationId: String) {
        _conversationCache.value = _conversationCache.value.map { conversation ->
            if (conversation.id == conversationId) conversation.copy(unreadCount = 0) else conversation
        }
    }

    fun removeCachedConversation(conversationId: String) {
        _conversationCache.value = _conversationCache.value
            .filterNot { it.id == conversationId }
    }

    fun hasCachedConversation(conversationId: String): Boolean =
        _conversationCache.value.any { it.id == conversationId }

    /**
     * Applies a server-confirmed message to the cached conversation rows and,
     * if it is loaded, to that conversation's cached message page. It takes its turn with the
     * refreshes, so a refresh fetched before the message can't overwrite it.
     */
    suspend fun reconcileConversationMessage(message: MessageDto, incrementUnread: Boolean = true) {
        conversationRefresh.withLock {
            // A message already present as a row preview or in the cached page counts as observed,
            // so receiving it again doesn't raise the unread count.
            val wasInList = _conversationCache.value.any { conversation ->
                conversation.messages.any { cached -> cached.id == message.id }
            }
            val wasInMessagePage = _messageCache.value[message.conversationId]
                ?.messages
                ?.any { cached -> cached.id == message.id } == true
            val alreadyObserved = wasInList || wasInMessagePage
            _conversationCache.value = reconcileConversationRows(
                rows = _conversationCache.value,
                message = message,
                incrementUnread = incrementUnread,
                knownMessage = alreadyObserved,
            )
            // withLock is inline, so this return leaves the whole function and the mutex is still
            // released. Without a loaded page, only the rows are updated.
            val currentPage = _messageCache.value[message.conversationId] ?: return
            // The new copy is prepended so distinctBy keeps it over an older one with the same id.
            // For example, page [m3, m2] with an updated m2' becomes [m2', m3, m2], then [m2',
            // m3], and is then sorted by newest createdAt first.
            _messageCache.value = _messageCache.value + (
                message.conversationId to currentPage.copy(
                    messages = (listOf(message) + currentPage.messages)
                        .distinctBy { item -> item.id }
                        .sortedByDescending { item -> item.createdAt },
                )
            )
        }
    }

    /**
     * Builds a mapper that leaves other messages as they are. For the matching message, it raises
     * every receipt to the given state only when that state ranks higher. Example: SENT becomes
     * DELIVERED, but READ stays READ when DELIVERED arrives; an unknown state ranks 0 and never
     * replaces anything.
     */
    private fun reconcileReceiptUpdate(
        messageId: String,
        state: String,
    ) = { candidate: MessageDto ->
        if (candidate.id != messageId) candidate else candidate.copy(
            receipts = candidate.receipts.map { receipt ->
                receipt.copy(
                    state = if (receiptRank(state) > receiptRank(receipt.state)) {
                        state
                    } else {
                        receipt.state
                    },
                )
            },
        )
    }

    /**
     * Applies the upgrade to every conversation preview and every cached page, since the message
     * id alone doesn't say where the message is cached.
     */
    fun reconcileReceipt(messageId: String, state: String) {
        _conversationCache.value = _conversationCache.value.map { conversation ->
            conversation.copy(
                messages = conversation.messages.map(reconcileReceiptUpdate(messageId, state)),
            )
        }
        _messageCache.value = _messageCache.value.mapValues { (_, cached) ->
            cached.copy(
                messages = cached.messages.map(reconcileReceiptUpdate(messageId, state)),
            )
        }
    }

    /**
     * Drops both caches and the per-conversation locks. Tokens and receipt coordinator state are
     * cleared separately, by logout and deleteAccount.
     */
    fun clearSessionCache() {
        _conversationCache.value = emptyList()
        _messageCache.value = emptyMap()
        messageRefreshes.clear()
    }

    suspend fun deleteConversation(conversationId: String): AppResult<Unit> = requestUnit {
        api.deleteConversation(conversationId)
    }

    /**
     * Never writes the cache; refreshMessages stores only the page fetched without a cursor.
     */
    suspend fun messages(conversationId: String, cursor: String?): AppResult<MessagePageDto> = request {
        api.messages(conversationId, cursor)
    }

    /**
     * Replaces the cached page with the page fetched without a cursor, deduplicated by id; a
     * failure leaves the cache unchanged. Refreshes of one conversation run one at a time.
     */
    suspend fun refreshMessages(conversationId: String): AppResult<MessagePageDto> {
        val lock = messageRefreshes.getOrPut(conversationId) { Mutex() }
        return lock.withLock {
            val result = messages(conversationId, null)
            if (result is AppResult.Success) {
                _messageCache.value = _messageCache.value +
                    (conversationId to result.value.copy(messages = result.value.messages.distinctBy { it.id }))
            }
            result
        }
    }

    /**
     * Reads every pending entry and keeps those for this conversation, converted to MessageDto.
     */
    fun pendingMessages(conversationId: String): List<MessageDto> = pendingStore.all()
        .filter { it.conversationId == conversationId }
        .map { it.toMessage() }

    fun enqueueMessage(conversationId: String, senderId: String, text: String, replyTo: String?): MessageDto =
        pendingStore.add(conversationId, senderId, text, replyTo).toMessage()

    /**
     * Needs the client id that enqueueMessage assigned. Success removes the pending entry, and any
     * failure, network errors included, marks it failed; the result is returned unchanged.
     */
    suspend fun sendPending(message: MessageDto): AppResult<MessageDto> {
        val clientMessageId = message.clientMessageId ?: return AppResult.Failure("Missing message identifier")
        val result = request {
            api.sendMessage(
                message.conversationId,
                SendMessageBody(message.text.orEmpty(), message.replyToMessageId, clientMessageId),
            )
        }
        if (result is AppResult.Success) pendingStore.remove(clientMessageId) else pendingStore.failed(clientMessageId)
        return result
    }

    /**
     * Sends directly, without the pending store; clientMessageId may be null.
     */
    suspend fun sendMessage(
        conversationId: String,
        text: String,
        replyTo: String?,
        clientMessageId: String? = null,
    ): AppResult<MessageDto> = request { api.sendMessage(conversationId, SendMessageBody(text, replyTo, clientMessageId)) }

    /**
     * Each call gets a new random client id.
     */
    suspend fun forwardMessage(messageId: String, conversationId: String): AppResult<MessageDto> = request {
        api.forwardMessage(
            messageId,
            ForwardMessageBody(conversationId, UUID.randomUUID().toString()),
        )
    }

    suspend fun sendMedia(
        conversationId: String,
        media: PreparedMedia,
        replyTo: String?,
        clientMessageId: String?,
        progress: (Float) -> Unit,
    ): AppResult<MessageDto> = request {
        // The multipart parts (kind, reply, duration, client id and the file) are built by the
        // sendMediaParts extension; a missing client id gets a fresh one, as forwards do.
        sendMediaParts(conversationId, media, clientMessageId ?: UUID.randomUUID().toString(), replyTo, progress)
    }

    /**
     * Delegates to submitReceipt, which hands knownState to the coordinator along with the
     * request.
     */
    suspend fun markDelivered(messageId: String, knownState: String? = null): AppResult<Unit> =
        submitReceipt(messageId, "DELIVERED", knownState)

    /**
     * Ids the server reports as delivered are acknowledged to the coordinator before the body is
     * dropped. With no body, nothing is acknowledged and requireBody reports an empty response.
     */
    suspend fun syncDelivered(): AppResult<Unit> = request {
        val response = api.syncDelivered()
        if (response.isSuccessful) {
            response.body()?.messageIds.orEmpty().forEach {
                receiptCoordinator.acknowledge(it, "DELIVERED")
            }
        }
        response.map { }
    }

    suspend fun markRead(messageId: String, knownState: String? = null): AppResult<Unit> =
        submitReceipt(messageId, "READ", knownState)

    /**
     * On success, each returned id is raised to READ in both caches and the unread count is set to
     * zero; a failure changes nothing locally.
     */
    suspend fun markConversationRead(conversationId: String): AppResult<ReadConversationResponse> {
        val result = request { api.readConversation(conversationId) }
        if (result is AppResult.Success) {
            result.value.messageIds.forEach { messageId ->
                reconcileReceipt(messageId, "READ")
            }
            clearUnread(conversationId)
        }
        return result
    }

    /**
     * The scope segment is everyone or me.
     */
    suspend fun deleteMessage(messageId: String, everyone: Boolean): AppResult<Unit> = requestUnit {
        api.deleteMessage(messageId, if (everyone) "everyone" else "me")
    }

    suspend fun setReaction(messageId: String, emoji: String): AppResult<ReactionUpdateDto> =
        request { api.setReaction(messageId, ReactionBody(emoji)) }

    suspend fun removeReaction(messageId: String): AppResult<ReactionUpdateDto> =
        request { api.removeReaction(messageId) }

    suspend fun reactions(messageId: String): AppResult<ReactionDetailsDto> =
        request { api.reactions(messageId) }

    suspend fun block(userId: String): AppResult<Unit> = requestUnit { api.block(userId) }

    suspend fun unblock(userId: String): AppResult<Unit> = requestUnit { api.unblock(userId) }

    suspend fun startCall(conversationId: String): AppResult<CallDto> =
        request { api.startCall(conversationId, StartCallRequest()) }

    suspend fun activeCalls(): AppResult<List<CallDto>> = request { api.activeCalls() }

    suspend fun call(callId: String): AppResult<CallDto> = request { api.call(callId) }

    suspend fun callAction(
        callId: String,
        action: String,
        source: String? = null,
    ): AppResult<CallDto> = request { api.callAction(callId, action, source) }

    suspend fun sendCallSignal(callId: String, signal: CallSignalRequest): AppResult<Unit> =
        request { api.sendCallSignal(callId, signal).map { } }

    suspend fun callSignals(callId: String, after: String? = null): AppResult<List<CallSignalDto>> =
        request { api.callSignals(callId, after) }

    suspend fun iceServers(callId: String): AppResult<IceServersDto> =
        request { api.iceServers(callId) }

    suspend fun registerPushToken(token: String, deviceId: String): AppResult<Unit> =
        requestUnit { api.registerPushToken(PushTokenBody(token, deviceId)) }

    suspend fun revokePushToken(deviceId: String): AppResult<Unit> =
        requestUnit { api.revokePushToken(deviceId) }

    /**
     * Returns only the deletion token. A Failure passes straight through because Failure is an
     * AppResult<Nothing>.
     */
    suspend fun reauthenticateDeletion(password: String): AppResult<String> =
        when (val result = request { api.reauthenticateDeletion(CurrentPasswordRequest(password)) }) {
            is AppResult.Success -> AppResult.Success(result.value.deletionToken)
            is AppResult.Failure -> result
        }

    suspend fun reauthenticateDeletionGoogle(idToken: String): AppResult<String> =
        when (val result = request { api.reauthenticateDeletionGoogle(DeletionGoogleReauthRequest(idToken)) }) {
            is AppResult.Success -> AppResult.Success(result.value.deletionToken)
            is AppResult.Failure -> result
        }

    /**
     * The deletion token goes in a single-key map body. On success the caches, coordinator and
     * tokens are cleared before onUnauthorized runs; on failure nothing local changes.
     */
    suspend fun deleteAccount(deletionToken: String): AppResult<Unit> =
        when (val result = requestUnit { api.deleteAccount(mapOf("deletionToken" to deletionToken)) }) {
            is AppResult.Success -> {
                clearSessionCache()
                receiptCoordinator.clear()
                tokens.clear()
                onUnauthorized()
                result
            }
            is AppResult.Failure -> result
        }

    /**
     * The server logout is tried only when a refresh token exists, and any failure from it is
     * swallowed, so the local sign-out below always runs.
     */
    suspend fun logout() {
        tokens.refreshToken?.let { refresh ->
            runCatching { api.logout(LogoutRequest(refresh)) }
        }
        clearSessionCache()
        receiptCoordinator.clear()
        tokens.clear()
        onUnauthorized()
    }

    // Receipts go through the coordinator; failures with a permanent code are not retried.
    private suspend fun submitReceipt(
        messageId: String,
        requestedState: String,
        knownState: String?,
    ): AppResult<Unit> =
        receiptCoordinator.submit(messageId, requestedState, knownState) {
            // The coordinator runs this block as the attempt. The acknowledged state comes from
            // the server reply. A Failure with a null code, as network errors have, isn't in
            // PERMANENT_RECEIPT_CODES, so it counts as retryable.
            when (
                val result = request { postReceipt(messageId, requestedState) }
            ) {
                is AppResult.Success -> ReceiptAttempt.Acknowledged(result.value.state)
                is AppResult.Failure ->
                    if (result.code in PERMANENT_RECEIPT_CODES) ReceiptAttempt.PermanentFailure
                    else ReceiptAttempt.RetryableFailure
            }
        }

    /**
     * Requires a non-null body on success; errors become Failure values through safe.
     */
    private suspend fun <T> request(fetch: suspend () -> Response<T>): AppResult<T> =
        safe { fetch().requireBody() }

    // A success needs no body (a 204 has none); only failures are read.
    private suspend fun requestUnit(fetch: suspend () -> Response<Unit>): AppResult<Unit> =
        safe { requireSuccess(fetch) }

    /**
     * ApiFailure keeps its message and status. An account_unavailable error also clears the tokens
     * and calls onUnauthorized, but leaves the caches as they are. IOException becomes the
     * connection message and any other exception a generic one; only the exception class is
     * logged.
     */
    private suspend fun <T> safe(action: suspend () -> T): AppResult<T> = try {
        AppResult.Success(action())
    } catch (failure: ApiFailure) {
        if (failure.errorCode == "account_unavailable") {
            tokens.clear()
            onUnauthorized()
        }
        AppResult.Failure(failure.message ?: "Request failed", failure.code)
    } catch (exception: IOException) {
        Log.w(LOG_TAG, "Network request failed (${exception.javaClass.simpleName})")
        AppResult.Failure("Can’t reach the server. Check your connection and try again.")
    } catch (exception: Exception) {
        Log.w(LOG_TAG, "Request failed (${exception.javaClass.simpleName})")
        AppResult.Failure("Something went wrong. Please try again.")
    }

    /**
     * A success needs a non-null body. Otherwise the error body is parsed for its code, and the
     * status, method and path (not the query) are logged. The thrown ApiFailure carries the mapped
     * text, the status and the raw code, which safe checks for account_unavailable.
     */
    internal fun <T> Response<T>.requireBody(): T {
        if (isSuccessful) return body() ?: throw ApiFailure("Empty server response", code())
        val parsed = runCatching { Gson().fromJson(errorBody()?.string(), ApiError::class.java) }.getOrNull()
        Log.w(LOG_TAG, "HTTP ${code()} ${raw().request.method} ${raw().request.url.encodedPath}: ${parsed?.error ?: "unrecognized_error"}")
        throw ApiFailure(apiErrorMessage(parsed?.error), code(), parsed?.error)
    }
}
