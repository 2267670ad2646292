/*
 * Holds the screen state of one conversation with one other user and exposes it as a read-only
 * StateFlow; every change is a copy written back to mutableState. Init marks the chat visible,
 * connects and subscribes to realtime, and starts collectors for foreground visibility and
 * realtime events. It then loads the profile, the messages and the queued texts in that order, so
 * currentUserId is set before pending rows are filtered by sender. Text sends go through the
 * repository's pending queue under a mutex, while media sends keep an in-memory placeholder that
 * can be retried. Read marking is gated by readEligible and limited to one request at a time, and
 * remote presence is shown with expiry timers.
 */
package com.pelbero.android.ui.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelbero.android.AppContainer
import com.pelbero.android.canPublishRead
import com.pelbero.android.data.AppResult
import com.pelbero.android.media.PreparedMedia
import com.pelbero.android.network.ConversationDto
import com.pelbero.android.network.MessageDto
import com.pelbero.android.network.PresencePublisher
import com.pelbero.android.network.ReactionDetailsDto
import com.pelbero.android.network.ReactionUpdateDto
import com.pelbero.android.push.MessageNotifications
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * conversationId and otherUserId are fixed for the model's lifetime; otherUserId is the user who
 * is blocked, resolved for the header, and credited with receipts.
 */
class ChatViewModel(
    internal val conversationId: String,
    internal val otherUserId: String,
    internal val container: AppContainer,
) : ViewModel() {
    /**
     * Equals conversationId while the chat is composed and is null otherwise; chatComposed passes
     * it to canPublishRead.
     */
    internal var composedConversationId: String? = null
    /**
     * The only timer that clears remotePresence; applyPresence cancels it first, so only the
     * latest presence value can expire.
     */
    private var presenceExpiry: Job? = null
    /**
     * Holds the result of the last canPublishRead check; addRealtime and loadInitialInternal mark
     * the chat read only while it is true.
     */
    internal var readEligible = false
        set(value) {
            field = value
            // The open chat is the one a person can read now, so a chat under another one or in
            // the background gets its notifications and unread counts.
            if (value) container.conversationVisible(conversationId)
            else if (container.activeConversation.value == conversationId) container.conversationVisible(null)
        }
    /**
     * The last markConversationRead job; while it is active reconcileReadOnce launches nothing, so
     * a burst of incoming messages leads to one request in flight.
     */
    private var readReconciliation: Job? = null
    /**
     * Media bytes kept in memory by client id so retryMessage can resend them; an entry is removed
     * only when its upload succeeds.
     */
    private val pendingMedia = linkedMapOf<String, PendingMedia>()
    internal val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()
    /**
     * Stays empty until the profile request succeeds; it is the sender of new messages, filters
     * pending rows and separates incoming messages from own ones.
     */
    private var currentUserId: String = ""
    /**
     * idle() is called before each send, on block, when the chat stops being active, and on clear,
     * so the other user never keeps seeing a stale typing state.
     */
    internal val presencePublisher = PresencePublisher(viewModelScope, { state ->
        container.realtime.sendPresence(conversationId, state)
    })
    /**
     * Client ids with an upload running or waiting for the mutex; a second upload of the same id,
     * as when retryPending races retryMessage, returns at once.
     */
    private val uploadingPending = ConcurrentHashMap.newKeySet<String>()
    /**
     * Client ids already acknowledged; ids are never removed, so acknowledgedClientMessageId is
     * set at most once per message even if it is sent twice.
     */
    private val soundedAcknowledgements = ConcurrentHashMap.newKeySet<String>()

    // Serialises pending text uploads for this conversation so they go out in client order.
    private val pendingUploadMutex = Mutex()

    init {
        container.conversationVisible(conversationId)
        container.realtime.connect()
        container.realtime.subscribe(conversationId)
        // Both collectors run in viewModelScope and stop when the model is cleared.
        viewModelScope.launch {
            // Marks read only on the change from ineligible to eligible (ReadVisibilityCollector).
            container.foregroundVisibility.state.collect(ReadVisibilityCollector(this@ChatViewModel))
        }
        // The profile must load before loadInitialInternal and retryPending, because both filter
        // pending messages by currentUserId.
        viewModelScope.launch {
            container.repository.profile().let { result ->
                if (result is AppResult.Success) {
                    currentUserId = result.value.id
                    mutableState.value = mutableState.value.copy(currentUserId = currentUserId)
                }
            }
            loadInitialInternal()
            retryPending()
        }
        viewModelScope.launch {
            // Events are filtered to this conversation and its other participant there.
            container.realtime.events.collect(RealtimeEventCollector(this@ChatViewModel))
        }
    }

    /**
     * Returns the Job so a caller can wait for or cancel the refresh.
     */
    fun loadInitial(): Job = viewModelScope.launch { loadInitialInternal() }

    /**
     * The other user is looked up in the conversation cache first, and only on a miss after a
     * conversation refresh; if both fail it is null and the names already shown are kept.
     */
    internal suspend fun loadInitialInternal() {
        val otherUser = container.repository.conversationCache.value
            .firstOrNull { it.id == conversationId }
            ?.participants
            ?.firstOrNull { it.userId == otherUserId }
            ?.user
            ?: container.repository.refreshConversations().let { refreshed ->
                if (refreshed is AppResult.Success) refreshed.value.firstOrNull { it.id == conversationId }
                    ?.participants?.firstOrNull { it.userId == otherUserId }?.user else null
            }
        // Phase one shows cached messages and queued own messages at once; phase two replaces them
        // with the network result.
        val cached = container.repository.messageCache.value[conversationId]
        val pendingMessages = container.repository.pendingMessages(conversationId)
            .filter { it.senderId == currentUserId }
        // loading is true only when nothing is cached and nothing is shown yet, so a refresh over
        // a visible list shows no spinner.
        mutableState.value = mutableState.value.copy(
            loading = cached == null && mutableState.value.messages.isEmpty(),
            messages = MessageStateReducer.merge(cached?.messages ?: mutableState.value.messages, pendingMessages),
            nextCursor = cached?.nextCursor ?: mutableState.value.nextCursor,
            error = null,
            currentUserId = currentUserId,
            remoteDisplayName = otherUser?.displayName ?: mutableState.value.remoteDisplayName,
            remoteUsername = otherUser?.username ?: mutableState.value.remoteUsername,
        )
        // Pending rows are read again after the request, because sends may have finished or been
        // queued while it ran.
        when (val result = container.repository.refreshMessages(conversationId)) {
            is AppResult.Success -> {
                val pending = container.repository.pendingMessages(conversationId)
                    .filter { it.senderId == currentUserId }
                // The fresh page replaces the list, merged with pending rows; distinctBy keeps the
                // first row of each id, and the cursor is taken from the server.
                mutableState.value = mutableState.value.copy(
                    loading = false,
                    messages = MessageStateReducer.merge(result.value.messages, pending).distinctBy { it.id },
                    nextCursor = result.value.nextCursor, error = null, currentUserId = currentUserId,
                    forwardTargets = container.repository.conversationCache.value.filterNot { it.id == conversationId },
                )
                // Marking read waits for fresh messages, so the marker covers what was just
                // loaded.
                if (readEligible) reconcileReadOnce()
            }
            is AppResult.Failure -> mutableState.value = mutableState.value.copy(loading = false, error = result.message, currentUserId = currentUserId)
        }
    }

    /**
     * Does nothing when there is no older page (null cursor) or a page is already loading.
     */
    fun loadMore() {
        val cursor = mutableState.value.nextCursor ?: return
        if (mutableState.value.loadingMore) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loadingMore = true)
            when (val result = container.repository.messages(conversationId, cursor)) {
                is AppResult.Success -> mutableState.value = mutableState.value.copy(
                    loadingMore = false,
                    messages = (mutableState.value.messages + result.value.messages)
                        .distinctBy { it.id },
                    nextCursor = result.value.nextCursor,
                )
                is AppResult.Failure -> mutableState.value = mutableState.value.copy(loadingMore = false, error = result.message)
            }
        }
    }

    /**
     * Blank input and blocked chats are ignored; the trimmed text is queued in the repository
     * first, so the row stays queued after a failed upload.
     */
    fun send(text: String, replyTo: String?, sent: () -> Unit) {
        if (text.isBlank() || mutableState.value.blocked) return
        val pending = container.repository.enqueueMessage(conversationId, currentUserId, text.trim(), replyTo)
        mutableState.value = mutableState.value.copy(
            messages = MessageStateReducer.merge(mutableState.value.messages, listOf(pending)),
            error = null,
        )
        // The composer is cleared before the upload runs and whatever its result, unlike
        // sendMedia, which calls back only on success.
        sent()
        viewModelScope.launch {
            presencePublisher.idle()
            uploadPending(pending)
        }
    }

    /**
     * Media retries come from pendingMedia; otherwise the row in state is reset to PENDING and
     * uploaded again, and an unknown id does nothing.
     */
    fun retryMessage(clientMessageId: String): Job = viewModelScope.launch {
        val pending = pendingMedia[clientMessageId]
        if (pending != null) return@launch uploadMedia(clientMessageId, pending.media, pending.replyTo, onUploaded = null)
        val message = mutableState.value.messages.firstOrNull { it.clientMessageId == clientMessageId } ?: return@launch
        uploadPending(message.copy(localState = "PENDING"))
    }

    /**
     * Queues into the target conversation and sends at once, outside the mutex and the
     * uploadingPending check, returning the result to the forward actions.
     */
    internal suspend fun forwardTextResult(targetConversationId: String, text: String): AppResult<MessageDto> {
        val pending = container.repository.enqueueMessage(targetConversationId, currentUserId, text, null)
        return container.repository.sendPending(pending)
    }

    fun forwardMessage(targetConversationId: String, message: MessageDto): Job = viewModelScope.launch {
        ForwardMessageAction(message, this@ChatViewModel, targetConversationId).run()
    }

    fun forwardMessages(targets: List<ConversationDto>, message: MessageDto): Job = viewModelScope.launch {
        ForwardMessagesAction(targets, this@ChatViewModel, message).run()
    }

    /**
     * A forwarded copy is our own message, so it never raises the target's unread count; the
     * refreshed rows become the forward targets.
     */
    internal suspend fun applyForwardTarget(target: MessageDto) {
        container.repository.reconcileConversationMessage(target, incrementUnread = false)
        mutableState.value = mutableState.value.copy(
            forwardTargets = container.repository.conversationCache.value.filter { it.id != conversationId },
        )
    }

    /**
     * One-shot event: the UI resets it after playing the sound, so it does not replay.
     */
    fun acknowledgementSoundConsumed() {
        mutableState.value = mutableState.value.copy(acknowledgedClientMessageId = null)
    }

    fun forwardResultConsumed() {
        mutableState.value = mutableState.value.copy(forwardResult = null)
    }

    /**
     * Uploads run one after another in queue order, because uploadPending suspends until each
     * finishes.
     */
    internal fun retryPending() = viewModelScope.launch {
        container.repository.pendingMessages(conversationId)
            .filter { it.senderId == currentUserId }
            .forEach { uploadPending(it) }
    }

    /**
     * A row with no clientMessageId cannot be tracked and is skipped.
     */
    private suspend fun uploadPending(pending: MessageDto) {
        val clientId = pending.clientMessageId ?: return
        // The id is claimed before the lock, so a duplicate waiting on the mutex is rejected too.
        if (!uploadingPending.add(clientId)) return
        pendingUploadMutex.lock()
        try {
            when (val result = container.repository.sendPending(pending)) {
                is AppResult.Success -> {
                    val sent = result.value
                    // add returns true only the first time, so the sound flag is set once per id.
                    val newlyDelivered = soundedAcknowledgements.add(clientId)
                    mutableState.value = mutableState.value.copy(
                        messages = MessageStateReducer.merge(mutableState.value.messages, listOf(sent)),
                        error = null,
                        acknowledgedClientMessageId = clientId.takeIf { newlyDelivered },
                    )
                    // Own messages never raise the unread count; the positional false matches
                    // incrementUnread = false in applyForwardTarget.
                    container.repository.reconcileConversationMessage(sent, false)
                }
                is AppResult.Failure -> {
                    // On failure the row is replaced by the repository's queued copy when it is
                    // still queued, which carries its updated state; otherwise it is left as it
                    // is.
                    val failed = container.repository.pendingMessages(conversationId)
                        .firstOrNull { it.clientMessageId == pending.clientMessageId }
                    mutableState.value = mutableState.value.copy(
                        messages = mutableState.value.messages.map { message ->
                            if (message.clientMessageId == pending.clientMessageId && failed != null) failed else message
                        },
                    )
                }
            }
        } finally {
            // The lock is released before the id is freed, so a retry of the same id cannot start
            // while this upload still holds the mutex.
            pendingUploadMutex.unlock()
            uploadingPending.remove(clientId)
        }
    }

    /**
     * Only one media upload runs at a time: a non-null uploadProgress blocks another until it
     * finishes.
     */
    fun sendMedia(media: PreparedMedia, replyTo: String?, sent: () -> Unit) {
        if (mutableState.value.uploadProgress != null || mutableState.value.blocked) return
        val clientId = UUID.randomUUID().toString()
        pendingMedia[clientId] = PendingMedia(media, replyTo)
        // The placeholder uses clientId as its id; takeIf fills only the fields of its kind, so an
        // IMAGE gets imageMime and imageBytes while the audio and file fields stay null.
        val placeholder = MessageDto(
            id = clientId,
            conversationId = conversationId,
            senderId = currentUserId,
            kind = media.kind,
            text = null,
            createdAt = Instant.now().toString(),
            imageMime = media.mime.takeIf { media.kind == "IMAGE" },
            imageBytes = media.bytes.size.takeIf { media.kind == "IMAGE" },
            audioMime = media.mime.takeIf { media.kind == "AUDIO" },
            audioBytes = media.bytes.size.takeIf { media.kind == "AUDIO" },
            audioDurationMs = media.durationMs,
            fileName = media.filename.takeIf { media.kind == "FILE" },
            fileMime = media.mime.takeIf { media.kind == "FILE" },
            fileBytes = media.bytes.size.takeIf { media.kind == "FILE" },
            replyToMessageId = replyTo,
            clientMessageId = clientId,
            localState = "PENDING",
        )
        mutableState.value = mutableState.value.copy(
            messages = MessageStateReducer.merge(mutableState.value.messages, listOf(placeholder)),
        )
        // sent is passed as onUploaded, so the composer is cleared only after a successful upload.
        viewModelScope.launch { uploadMedia(clientId, media, replyTo, sent) }
    }

    private suspend fun uploadMedia(
        clientId: String,
        media: PreparedMedia,
        replyToMessageId: String?,
        onUploaded: (() -> Unit)?,
    ) {
        // Resets the row to PENDING so a retry after FAILED shows progress again from 0.
        presencePublisher.idle()
        mutableState.value = mutableState.value.copy(
            messages = mutableState.value.messages.map {
                if (it.clientMessageId == clientId) it.copy(localState = "PENDING") else it
            },
            error = null,
            uploadProgress = 0f,
        )
        when (val result = container.repository.sendMedia(
            conversationId,
            media,
            replyToMessageId,
            clientId,
        ) { progress ->
            mutableState.value = mutableState.value.copy(uploadProgress = progress)
        }) {
            is AppResult.Success -> {
                // Only success frees the bytes; on failure they stay for retryMessage.
                pendingMedia.remove(clientId)
                // Only the placeholder (id equal to clientId) is dropped before merging, so a
                // server row with the same clientMessageId but its own id is kept.
                mutableState.value = mutableState.value.copy(
                    messages = MessageStateReducer.merge(
                        mutableState.value.messages.filterNot { it.clientMessageId == clientId && it.id == clientId },
                        listOf(result.value),
                    ),
                    uploadProgress = null,
                )
                container.repository.reconcileConversationMessage(result.value, false)
                onUploaded?.invoke()
            }
            is AppResult.Failure -> mutableState.value = mutableState.value.copy(
                uploadProgress = null,
                error = result.message,
                messages = mutableState.value.messages.map {
                    // The row is marked FAILED while pendingMedia keeps its bytes for a retry.
                    if (it.clientMessageId == clientId) it.copy(localState = "FAILED") else it
                },
            )
        }
    }

    /**
     * Own presence goes idle first, and blocking also clears the other user's indicator before the
     * request; blocked changes only after the server confirms.
     */
    fun setBlocked(block: Boolean): Job = viewModelScope.launch {
        presencePublisher.idle()
        if (block) applyPresence("IDLE")
        val result = if (!block) container.repository.unblock(otherUserId) else container.repository.block(otherUserId)
        when (result) {
            is AppResult.Success -> mutableState.value = mutableState.value.copy(
                blocked = block,
                error = null,
            )
            is AppResult.Failure -> mutableState.value = mutableState.value.copy(error = result.message)
        }
    }

    /**
     * The list changes only after the server confirms; deletedAt is the local time.
     */
    fun deleteMessage(messageId: String, everyone: Boolean): Job = viewModelScope.launch {
        when (val result = container.repository.deleteMessage(messageId, everyone)) {
            is AppResult.Success -> mutableState.value = mutableState.value.copy(
                messages = applyConfirmedDeletion(
                    messages = mutableState.value.messages,
                    messageId = messageId,
                    everyone = everyone,
                    deletedAt = Instant.now().toString(),
                ),
            )
            is AppResult.Failure -> mutableState.value = mutableState.value.copy(error = result.message)
        }
    }

    /**
     * Tapping the current reaction removes it, and any other emoji replaces it; an unknown message
     * has no current reaction, so the emoji is set.
     */
    fun react(messageId: String, emoji: String): Job = viewModelScope.launch {
        val current = mutableState.value.messages.firstOrNull { it.id == messageId }?.myReaction
        val result = if (current != emoji) container.repository.setReaction(messageId, emoji)
        else container.repository.removeReaction(messageId)
        when (result) {
            is AppResult.Success -> applyReactionEvent(result.value)
            is AppResult.Failure -> mutableState.value = mutableState.value.copy(error = result.message)
        }
    }

    /**
     * loaded runs only on success; a failure shows the error instead.
     */
    fun reactionDetails(messageId: String, loaded: (ReactionDetailsDto) -> Unit): Job = viewModelScope.launch {
        when (val result = container.repository.reactions(messageId)) {
            is AppResult.Success -> loaded(result.value)
            is AppResult.Failure -> mutableState.value = mutableState.value.copy(error = result.message)
        }
    }

    /**
     * Duplicate ids, such as the echo of an own send, are not merged again.
     */
    internal suspend fun addRealtime(message: MessageDto) {
        if (mutableState.value.messages.none { it.id == message.id }) {
            mutableState.value = mutableState.value.copy(
                messages = MessageStateReducer.merge(mutableState.value.messages, listOf(message)),
            )
        }
        // Only messages from the other user while eligible trigger read marking.
        if (message.senderId != currentUserId && readEligible) {
            reconcileReadOnce()
        }
    }

    /**
     * Works on edges: becoming active marks the chat read, becoming inactive idles presence.
     */
    fun chatComposed(composed: Boolean) {
        composedConversationId = conversationId.takeIf { composed }
        val active = canPublishRead(
            conversationId,
            composedConversationId,
            container.foregroundVisibility.state.value,
        )
        // The check runs before readEligible is assigned, so !readEligible still sees the old
        // value; the setter then updates container visibility.
        if (active && !readEligible) reconcileReadOnce()
        if (!active) presencePublisher.idle()
        readEligible = active
    }

    /**
     * Notifications are cancelled only after the server accepts the read marker.
     */
    internal fun reconcileReadOnce() {
        if (readReconciliation?.isActive == true) return
        readReconciliation = viewModelScope.launch {
            val result = container.repository.markConversationRead(conversationId)
            if (result is AppResult.Success) {
                MessageNotifications.cancelConversation(container.application, conversationId)
            }
        }
    }

    /**
     * Writes the receipt to the repository and to state, crediting it to otherUserId.
     */
    internal fun updateReceipt(messageId: String, state: String) {
        container.repository.reconcileReceipt(messageId, state)
        mutableState.value = mutableState.value.copy(
            messages = MessageStateReducer.receipt(
                mutableState.value.messages,
                messageId,
                otherUserId,
                state,
            ),
        )
    }

    override fun onCleared() {
        // Clears visibility only if this chat is still the active one, so a newer chat that
        // registered already is kept.
        if (container.activeConversation.value == conversationId) container.conversationVisible(null)
        presencePublisher.idle()
        super.onCleared()
    }

    /**
     * Deletions reported from elsewhere are applied as deleted for everyone.
     */
    internal fun markDeleted(messageId: String, deletedAt: String) {
        mutableState.value = mutableState.value.copy(
            messages = applyConfirmedDeletion(mutableState.value.messages, messageId, true, deletedAt),
        )
    }

    internal fun applyReactionEvent(update: ReactionUpdateDto) {
        mutableState.value = mutableState.value.copy(
            messages = applyReactionUpdate(mutableState.value.messages, update),
        )
    }

    /**
     * Any value other than TYPING or RECORDING_AUDIO makes own presence idle.
     */
    fun presence(state: String) = when (state) {
        "TYPING" -> presencePublisher.typingActivity()
        "RECORDING_AUDIO" -> presencePublisher.recordingStarted()
        else -> presencePublisher.idle()
    }

    private data class PendingMedia(
        val media: PreparedMedia,
        val replyTo: String?,
    )
    /**
     * An IDLE that follows RECORDING_AUDIO keeps recording shown for 1 s before clearing. Any
     * other value is shown and clears after 10 s unless something newer replaces it. For example,
     * TYPING at 0 s clears at 10 s, but another TYPING at 4 s restarts the timer, so it clears at
     * 14 s. A plain IDLE clears at once.
     */
    internal fun applyPresence(value: String) {
        presenceExpiry?.cancel()
        val recording = mutableState.value.remotePresence == "RECORDING_AUDIO"
        if (value == "IDLE" && recording) {
            mutableState.value = mutableState.value.copy(remotePresence = "RECORDING_AUDIO")
            presenceExpiry = viewModelScope.launch {
                delay(1_000)
                if (mutableState.value.remotePresence == "RECORDING_AUDIO") {
                    mutableState.value = mutableState.value.copy(remotePresence = null)
                }
            }
            return
        }
        mutableState.value = mutableState.value.copy(
            remotePresence = value.takeIf { it != "IDLE" },
        )
        if (value != "IDLE") {
            presenceExpiry = viewModelScope.launch {
                delay(10_000)
                // Clears only if the value is still the one this timer set.
                if (mutableState.value.remotePresence == value) {
                    mutableState.value = mutableState.value.copy(remotePresence = null)
                }
            }
        }
    }
}
