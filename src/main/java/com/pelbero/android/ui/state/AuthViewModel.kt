/*
 * Drives the sign-in, registration and password recovery screens by running repository calls in
 * viewModelScope and publishing each outcome as an AuthUiState through a read-only StateFlow. Each
 * operation returns at once if loading is already true. Otherwise it sets loading and then
 * replaces the state with a success, error or link-confirmation state. Email login and
 * registration share submit. Google sign-in keeps its ID token between calls, so that
 * confirmGoogleLink can retry with a password. Successful sign-ins call container.sessionStarted
 * before running the caller's callback.
 */
package com.pelbero.android.ui.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelbero.android.AppContainer
import com.pelbero.android.data.AppResult
import com.pelbero.android.data.GoogleAuthResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(private val container: AppContainer) : ViewModel() {
    private val mutableState = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = mutableState.asStateFlow()
    /**
     * Set by google() and cleared on authentication or cancelGoogleLink; submitGoogle returns
     * without doing anything while it is null.
     */
    private var pendingGoogleIdToken: String? = null

    fun register(name: String, username: String, email: String, password: String, success: () -> Unit) {
        submit(success) { container.repository.register(name, username, email, password) }
    }

    fun login(identifier: String, password: String, success: () -> Unit) {
        submit(success) { container.repository.login(identifier, password) }
    }

    fun clearError() {
        mutableState.value = mutableState.value.copy(error = null)
    }

    fun googleCredentialFailed() {
        // Builds a fresh state, so any loading flag or link prompt is dropped along with the
        // previous state.
        mutableState.value = AuthUiState(error = "Google Sign-In was unavailable. Please try again.")
    }

    fun google(idToken: String, success: () -> Unit) {
        // Stored instead of passed along so that a later confirmGoogleLink can resubmit the same
        // token.
        pendingGoogleIdToken = idToken
        submitGoogle(password = null, success = success)
    }

    fun confirmGoogleLink(password: String, success: () -> Unit) =
        submitGoogle(password = password, success = success)

    fun cancelGoogleLink() {
        pendingGoogleIdToken = null
        mutableState.value =
            mutableState.value.copy(error = null, linkConfirmationRequired = false)
    }

    private fun submitGoogle(password: String?, success: () -> Unit) {
        // With no pending token, for example after cancelGoogleLink, a confirmation attempt does
        // nothing.
        val idToken = pendingGoogleIdToken ?: return
        if (mutableState.value.loading) return
        viewModelScope.launch {
            // copy keeps linkConfirmationRequired, so the password prompt stays visible while a
            // confirmation request is running.
            mutableState.value = mutableState.value.copy(loading = true, error = null)
            when (val result = container.repository.googleLogin(idToken, password)) {
                GoogleAuthResult.Authenticated -> {
                    pendingGoogleIdToken = null
                    container.sessionStarted()
                    mutableState.value = AuthUiState()
                    success()
                }
                // The token stays pending here, which is what lets confirmGoogleLink resubmit it
                // with a password.
                GoogleAuthResult.ConfirmationRequired -> mutableState.value =
                    AuthUiState(linkConfirmationRequired = true)
                is GoogleAuthResult.Failure -> mutableState.value = AuthUiState(
                    error = result.message,
                    linkConfirmationRequired = password != null,
                )
            }
        }
    }

    fun requestRecovery(email: String, success: () -> Unit) {
        if (mutableState.value.loading) return
        viewModelScope.launch {
            mutableState.value = AuthUiState(loading = true)
            when (val result = container.repository.requestPasswordRecovery(email)) {
                is AppResult.Success -> {
                    // The repository's returned value is shown as the success message.
                    mutableState.value = AuthUiState(success = result.value)
                    success()
                }
                is AppResult.Failure -> mutableState.value = AuthUiState(error = result.message)
            }
        }
    }

    fun resetPassword(email: String, code: String, password: String, success: () -> Unit) {
        if (mutableState.value.loading) return
        viewModelScope.launch {
            mutableState.value = AuthUiState(loading = true)
            when (val result = container.repository.resetPassword(email, code, password)) {
                is AppResult.Success -> {
                    mutableState.value = AuthUiState(success = "Password reset. You can now log in.")
                    success()
                }
                is AppResult.Failure -> mutableState.value = AuthUiState(error = result.message)
            }
        }
    }

    /**
     * Runs block inside the launched coroutine. Only Unit results are accepted, and success is
     * judged solely by the AppResult subtype.
     */
    private fun submit(success: () -> Unit, block: suspend () -> AppResult<Unit>) {
        if (mutableState.value.loading) return
        viewModelScope.launch {
            // Replacing the whole state also clears any earlier error or success text.
            mutableState.value = AuthUiState(loading = true)
            when (val result = block()) {
                is AppResult.Success -> {
                    // This call comes before the state reset and success(), so the callback runs
                    // after the session has been marked as started.
                    container.sessionStarted()
                    mutableState.value = AuthUiState()
                    success()
                }
                is AppResult.Failure -> mutableState.value = AuthUiState(error = result.message)
            }
        }
    }
}
