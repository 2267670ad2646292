/*
 * Checks whether a typed chat id is available and submits a chosen one, publishing results as
 * ChatIdUiState through a read-only flow. Input to check is debounced by 350 ms: each call cancels
 * the pending job and records its value, so only the newest value's result is shown. choose reuses
 * the same state to show progress or an error.
 */
package com.pelbero.android.ui.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pelbero.android.data.AppResult
import com.pelbero.android.data.ChatRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatIdViewModel(private val repository: ChatRepository) : ViewModel() {
    private val mutableState = MutableStateFlow(ChatIdUiState())
    val state: StateFlow<ChatIdUiState> = mutableState.asStateFlow()
    private var checkJob: Job? = null
    private var latestCheckValue: String? = null

    fun check(value: String) {
        checkJob?.cancel()
        latestCheckValue = value
        // Values shorter than 3 or longer than 24 characters reset to the empty state without a
        // request; for example "ab" clears any earlier result.
        if (value.length !in 3..24) {
            mutableState.value = ChatIdUiState()
            return
        }
        checkJob = viewModelScope.launch {
            delay(350)
            // Skips the request if a newer value was recorded during the wait.
            if (value != latestCheckValue) return@launch
            mutableState.value = ChatIdUiState(checking = true)
            val checkedState = when (val result = repository.chatIdAvailability(value)) {
                is AppResult.Success -> ChatIdUiState(
                    available = result.value.available,
                    suggestions = result.value.suggestions.orEmpty(),
                )
                is AppResult.Failure -> ChatIdUiState(error = result.message)
            }
            // A slow reply for an older value is dropped rather than overwriting newer input.
            if (value == latestCheckValue) mutableState.value = checkedState
        }
    }

    fun choose(value: String, success: () -> Unit) = viewModelScope.launch {
        // Keeps the last check's availability and suggestions while clearing any earlier error; on
        // success checking stays true.
        mutableState.value = mutableState.value.copy(checking = true, error = null)
        when (val result = repository.chooseChatId(value)) {
            is AppResult.Success -> success()
            is AppResult.Failure -> mutableState.value = mutableState.value.copy(checking = false, error = result.message)
        }
    }
}
