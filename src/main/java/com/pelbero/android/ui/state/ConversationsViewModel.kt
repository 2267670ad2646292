/*
 * Holds the conversation list screen's state, seeded from the repository's conversation cache and
 * kept current by three coroutines started at construction: a profile load followed by a full
 * refresh, a watcher of later cache changes, and a collector of realtime events. Most realtime
 * events either redraw straight from the cache or call refreshInternal, which reloads requests and
 * conversations from the repository and acknowledges delivery of incoming messages. refresh and
 * deleteConversation are the public actions, and both write into the single state flow the UI
 * observes.
 */
package com.pelbero.android.ui.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelbero.android.AppContainer
import com.pelbero.android.data.AppResult
import com.pelbero.android.network.RealtimeEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class ConversationsViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Loading is shown only when there is no cached list yet; otherwise the cached items appear at
     * once.
     */
    private val mutableState = MutableStateFlow(
        ConversationsUiState(
            loading = container.repository.conversationCache.value.isEmpty(),
            items = container.repository.conversationCache.value
        )
    )
    val state = mutableState.asStateFlow()
    /**
     * Empty until the profile call succeeds, and it stays empty if that call fails; it is copied
     * into every state that refreshInternal builds.
     */
    private var currentUserId = ""
    /**
     * Tracks only refreshes started through refresh(); refreshes started from init or by realtime
     * events are not recorded here, so they can run alongside it.
     */
    private var refreshJob: Job? = null

    init {
        container.realtime.connect()
        viewModelScope.launch {
            when (val profile = container.repository.profile()) {
                is AppResult.Success -> currentUserId = profile.value.id
                is AppResult.Failure -> Unit
            }
            // Runs after the profile call returns, so currentUserId is already set when the
            // delivery filter runs; a failed profile call still lets the list load.
            refreshInternal()
        }
        viewModelScope.launch {
            // The container applies a new message to the cache, and fetches the list for a
            // conversation it didn't have, on its own thread: the list follows the cache so it
            // shows the result whichever side takes the event first.
            container.repository.conversationCache.drop(1).collect { showCache() }
        }
        viewModelScope.launch {
            container.realtime.events.collect { event ->
                when (event) {
                    is RealtimeEvent.NewMessage -> showCache()
                    is RealtimeEvent.Receipt -> {
                        // The receipt is applied to the cache before showCache reads it, so the
                        // redraw shows the new receipt state.
                        container.repository.reconcileReceipt(event.messageId, event.state)
                        showCache()
                    }
                    is RealtimeEvent.CallSignal -> Unit
                    is RealtimeEvent.Presence -> Unit
                    is RealtimeEvent.MessageDeleted,
                    is RealtimeEvent.ReactionUpdate -> refreshInternal()
                    is RealtimeEvent.CallState -> {
                        // Only refresh once the call is no longer in progress
                        if (event.call.state !in setOf("RINGING", "CONNECTING", "CONNECTED")) {
                            refreshInternal()
                        }
                    }
                    is RealtimeEvent.IncomingCall -> Unit
                    // Each of these three events reloads both requests and conversations from the
                    // repository.
                    RealtimeEvent.Connected,
                    is RealtimeEvent.ProfileUpdated,
                    RealtimeEvent.RequestsChanged -> refreshInternal()
                }
            }
        }
    }

    fun refresh() {
        // A second call while a manual refresh is still running is ignored, not queued.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            refreshInternal()
        }
    }

    fun deleteConversation(conversationId: String) {
        // Only one deletion may be in flight; a call for any id while another deletion is pending
        // is dropped.
        if (mutableState.value.deletingConversationId != null) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                deletingConversationId = conversationId,
                failedDeleteConversationId = null,
                error = null
            )
            when (val result = container.repository.deleteConversation(conversationId)) {
                is AppResult.Success -> {
                    // Removing the row from both the cache and the local items makes it disappear
                    // before the follow-up refresh finishes.
                    container.repository.removeCachedConversation(conversationId)
                    mutableState.value = mutableState.value.copy(
                        items = removeDeletedConversation(mutableState.value.items, conversationId),
                        deletingConversationId = null,
                        failedDeleteConversationId = null
                    )
                    refreshInternal()
                }
                is AppResult.Failure -> {
                    // The item stays in the list and its id is recorded as failed, so the UI can
                    // mark that row; the error text joins a fixed prefix with the repository's
                    // message.
                    mutableState.value = mutableState.value.copy(
                        deletingConversationId = null,
                        failedDeleteConversationId = conversationId,
                        error = "Couldn’t delete conversation. ${result.message}"
                    )
                }
            }
        }
    }

    private suspend fun refreshInternal() {
        val cachedConversations = container.repository.conversationCache.value
        // Shows whatever the cache holds before any network call; if the cache is empty, the items
        // already on screen stay and loading is turned on instead.
        mutableState.value = mutableState.value.copy(
            loading = cachedConversations.isEmpty(),
            items = if (cachedConversations.isEmpty()) mutableState.value.items else cachedConversations,
            error = null
        )
        val requests = when (val result = container.repository.requests()) {
            is AppResult.Success -> result.value
            is AppResult.Failure -> null
        }
        // If the requests call fails, the previous count is kept: a count of 3 stays 3, while a
        // successful call returning 2 requests sets it to 2.
        val requestCount = requests?.size ?: mutableState.value.pendingRequestCount
        // Both branches build a new ConversationsUiState rather than copying, so any field not
        // passed takes the class default; items and the delete markers are carried over
        // explicitly.
        when (val result = container.repository.refreshConversations()) {
            is AppResult.Failure -> mutableState.value = ConversationsUiState(
                loading = false,
                error = result.message,
                items = mutableState.value.items,
                deletingConversationId = mutableState.value.deletingConversationId,
                failedDeleteConversationId = mutableState.value.failedDeleteConversationId,
                currentUserId = currentUserId,
                pendingRequestCount = requestCount
            )
            is AppResult.Success -> {
                // Latest messages from others still marked SENT are acknowledged as delivered, then the list is reloaded.
                // Without the user's id, none can be told apart from the user's own, so none is.
                val incomingSent = result.value.mapNotNull { it.messages.firstOrNull() }
                    .filter { currentUserId.isNotEmpty() && it.senderId != currentUserId && it.receipts.firstOrNull()?.state == "SENT" }
                // Each markDelivered call is awaited in turn, in list order, and is passed the
                // message's current receipt state.
                incomingSent.forEach { message ->
                    container.repository.markDelivered(message.id, message.receipts.firstOrNull()?.state)
                }
                val listSnapshot = if (incomingSent.isEmpty()) {
                    result
                } else {
                    container.repository.refreshConversations()
                }
                // If the second fetch fails, the first successful list is shown instead of an
                // error: when the first fetch returned 5 conversations and the reload fails, those
                // 5 are shown.
                val updatedItems = (listSnapshot as? AppResult.Success)?.value ?: result.value
                mutableState.value = ConversationsUiState(
                    loading = false,
                    items = updatedItems,
                    deletingConversationId = mutableState.value.deletingConversationId,
                    failedDeleteConversationId = mutableState.value.failedDeleteConversationId,
                    currentUserId = currentUserId,
                    pendingRequestCount = requestCount
                )
            }
        }
    }

    /**
     * Redraws from the cache without touching the error, the delete markers or the request count,
     * and ends any loading indicator.
     */
    private fun showCache() {
        mutableState.value = mutableState.value.copy(
            loading = false,
            items = container.repository.conversationCache.value
        )
    }
}
