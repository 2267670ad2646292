/*
 * Drives a user search and request screen through one StateFlow of SearchUiState. Init loads
 * contacts once, while search and sendRequest each launch in viewModelScope, mark loading, await
 * the repository, then copy the latest state with the outcome.
 */
package com.pelbero.android.ui.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelbero.android.data.AppResult
import com.pelbero.android.data.ChatRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel(private val repository: ChatRepository) : ViewModel() {
    private val mutableState = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            // A failed profile call leaves me null instead of aborting the contact load.
            val me = (repository.profile() as? AppResult.Success)?.value
            // Prefers the cached conversations and fetches only when the cache is empty, and a
            // failed fetch gives an empty list.
            val cached = repository.conversationCache.value.ifEmpty {
                (repository.conversations() as? AppResult.Success)?.value.orEmpty()
            }
            mutableState.value = mutableState.value.copy(authorizedContacts = authorizedContacts(cached, me?.id.orEmpty()))
        }
    }

    /**
     * A failed lookup also clears any previously found user.
     */
    fun search(value: String): Job = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(loading = true, error = null)
        mutableState.value = when (val result = repository.findUser(value)) {
            is AppResult.Success -> mutableState.value.copy(loading = false, user = result.value)
            is AppResult.Failure -> mutableState.value.copy(loading = false, user = null, error = result.message)
        }
    }

    fun sendRequest(): Job = viewModelScope.launch {
        // No-op until a search has found a user.
        val username = mutableState.value.user?.username ?: return@launch
        mutableState.value = mutableState.value.copy(loading = true, error = null)
        mutableState.value = when (val result = repository.sendRequest(username)) {
            is AppResult.Success -> mutableState.value.copy(loading = false, user = mutableState.value.user?.copy(relationshipStatus = "OUTGOING_PENDING"))
            is AppResult.Failure -> mutableState.value.copy(loading = false, error = result.message)
        }
    }
}
