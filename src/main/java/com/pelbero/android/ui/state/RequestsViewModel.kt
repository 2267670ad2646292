/*
 * Keeps the pending-request list in a state flow for the UI. The list loads on creation and again
 * whenever the realtime stream reports a profile update, a requests change or a reconnect. Both
 * refresh and respond launch coroutines in the view model scope and write to the same mutable
 * state, and respond removes the handled item locally once the server call succeeds.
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
import kotlinx.coroutines.launch

class RequestsViewModel(private val container: AppContainer) : ViewModel() {
    private val mutableState = MutableStateFlow(RequestsUiState())
    val state: StateFlow<RequestsUiState> = mutableState.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            // This collection lasts until the view model scope is cancelled, and every matching
            // event starts a separate refresh.
            container.realtime.events.collect { event ->
                if (event is RealtimeEvent.ProfileUpdated || event == RealtimeEvent.RequestsChanged || event == RealtimeEvent.Connected) refresh()
            }
        }
    }

    fun refresh(): Job = viewModelScope.launch {
        // Only the loading and error fields change here, so the current items stay visible while
        // the request is in flight.
        mutableState.value = mutableState.value.copy(loading = true, error = null)
        // Success replaces the whole state and clears any error, while failure keeps the
        // previously loaded items and stores the message.
        mutableState.value = when (val result = container.repository.requests()) {
            is AppResult.Success -> RequestsUiState(loading = false, items = result.value)
            is AppResult.Failure -> RequestsUiState(loading = false, items = mutableState.value.items, error = result.message)
        }
    }

    fun respond(id: String, accept: Boolean, onAccepted: (String) -> Unit): Job = viewModelScope.launch {
        // Look the item up before it is filtered out, because onAccepted needs its
        // conversationId afterwards. The server's request:update may refresh the list before
        // the answer arrives, so the lookup comes before the request.
        val item = mutableState.value.items.firstOrNull { it.id == id }
        when (val result = container.repository.actOnRequest(id, accept)) {
            is AppResult.Success -> {
                // On failure the item stays in the list and only the error is set.
                mutableState.value = mutableState.value.copy(items = mutableState.value.items.filterNot { it.id == id })
                if (accept && item != null) onAccepted(item.conversationId)
            }
            is AppResult.Failure -> mutableState.value = mutableState.value.copy(error = result.message)
        }
    }
}
