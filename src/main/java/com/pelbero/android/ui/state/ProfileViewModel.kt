/*
 * Holds the profile screen's state in one StateFlow and updates it from repository calls that load
 * the profile, upload an avatar, edit the display name and username, check username availability
 * and delete the account. Most operations read the current value and write back a copy, so fields
 * an operation does not touch carry over. Account deletion needs two steps in order: a
 * reauthentication call, by password or Google ID token, stores a deletion token in state, and
 * only then can deleteAccount send it. A successful avatar upload or deletion replaces the state
 * with a fresh loading state instead of patching it.
 */
package com.pelbero.android.ui.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelbero.android.AppContainer
import com.pelbero.android.data.AppResult
import com.pelbero.android.media.PreparedMedia
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(private val container: AppContainer) : ViewModel() {
    private val mutableState = MutableStateFlow(ProfileUiState())
    /**
     * Pending availability lookup, which checkUsername cancels on each call so that only the
     * newest input can write a result.
     */
    private var availabilityJob: Job? = null

    val state: StateFlow<ProfileUiState> = mutableState.asStateFlow()

    init {
        load()
    }

    fun load(): Job = viewModelScope.launch {
        // Replaces the whole state, so an earlier error, success message, deletion token or upload
        // progress is dropped before the fetch starts.
        mutableState.value = ProfileUiState(loading = true)
        mutableState.value = when (val result = container.repository.profile()) {
            is AppResult.Success -> ProfileUiState(loading = false, profile = result.value)
            is AppResult.Failure -> ProfileUiState(loading = false, error = result.message)
        }
    }

    fun uploadAvatar(media: PreparedMedia): Job = viewModelScope.launch {
        mutableState.value = mutableState.value.copy(uploadProgress = 0f, error = null)
        // The callback copies each reported progress value into state; on success load() starts
        // over from a loading state instead of patching the profile in place.
        when (val result = container.repository.uploadAvatar(media) { progress -> mutableState.value = mutableState.value.copy(uploadProgress = progress) }) {
            is AppResult.Success -> load()
            is AppResult.Failure -> mutableState.value = mutableState.value.copy(uploadProgress = null, error = result.message)
        }
    }

    fun updateProfile(displayName: String, username: String, done: () -> Unit) {
        // If either input is invalid or a save is already running, the method returns without
        // launching, and done is never called.
        if (!validDisplayName(displayName) || !validProfileUsername(username) || mutableState.value.saving) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(saving = true, error = null, success = null)
            // The username is normalized before it is sent, the same form that checkUsername
            // compares and looks up.
            when (val result = container.repository.updateProfile(displayName, normalizeProfileUsername(username))) {
                is AppResult.Success -> {
                    mutableState.value = mutableState.value.copy(
                        saving = false,
                        profile = result.value,
                        success = "Profile updated",
                        usernameAvailable = true,
                    )
                    // done runs only after state holds the updated profile returned by the
                    // repository.
                    done()
                }
                is AppResult.Failure -> mutableState.value = mutableState.value.copy(saving = false, error = result.message)
            }
        }
    }

    fun checkUsername(value: String) {
        availabilityJob?.cancel()
        val username = normalizeProfileUsername(value)
        val original = mutableState.value.profile?.username
        if (!validProfileUsername(username)) {
            mutableState.value = mutableState.value.copy(
                usernameChecking = false,
                usernameAvailable = null,
            )
            return
        }
        // Keeping the current username counts as available without a network call, because the
        // normalized input equals the profile's own name.
        if (username == original) {
            mutableState.value = mutableState.value.copy(
                usernameChecking = false,
                usernameAvailable = true,
            )
            return
        }

        mutableState.value = mutableState.value.copy(
            usernameChecking = true,
            usernameAvailable = null,
        )
        // Debounce availability lookups while the user is typing
        availabilityJob = viewModelScope.launch {
            delay(500)
            // A failed lookup leaves availability null, the same unknown state as invalid input,
            // and does not mark the name as taken.
            when (val result = container.repository.chatIdAvailability(username)) {
                is AppResult.Success -> mutableState.value = mutableState.value.copy(
                    usernameChecking = false,
                    usernameAvailable = result.value.available,
                )
                is AppResult.Failure -> mutableState.value = mutableState.value.copy(
                    usernameChecking = false,
                    usernameAvailable = null,
                )
            }
        }
    }

    fun clearStatus() {
        mutableState.value = mutableState.value.copy(error = null, success = null)
    }

    fun deleteAccount() {
        if (mutableState.value.deleting) return
        // Without a token from an earlier reauthentication, the call returns and nothing changes.
        val token = mutableState.value.deletionToken ?: return
        // The deleting flag is set before the coroutine launches, so a second call made right away
        // sees it and returns.
        mutableState.value = mutableState.value.copy(deleting = true, error = null)
        viewModelScope.launch {
            when (val result = container.repository.deleteAccount(token)) {
                is AppResult.Success -> {
                    // Logout runs first, and then the state goes back to a blank loading state
                    // that keeps no deletion token.
                    container.logout()
                    mutableState.value = ProfileUiState(loading = true)
                }
                is AppResult.Failure -> mutableState.value = mutableState.value.copy(
                    deleting = false,
                    error = result.message,
                )
            }
        }
    }

    fun reauthenticateDeletion(password: String, success: () -> Unit) {
        if (mutableState.value.deletionReauthenticating) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                deletionReauthenticating = true,
                error = null,
            )
            when (val result = container.repository.reauthenticateDeletion(password)) {
                is AppResult.Success -> {
                    // deleteAccount later sends this stored token, and success runs only after it
                    // is in state.
                    mutableState.value = mutableState.value.copy(
                        deletionReauthenticating = false,
                        deletionToken = result.value,
                    )
                    success()
                }
                is AppResult.Failure -> mutableState.value = mutableState.value.copy(
                    deletionReauthenticating = false,
                    error = result.message,
                )
            }
        }
    }

    /**
     * Same flow as the password variant, but the repository reauthenticates with a Google ID
     * token.
     */
    fun reauthenticateDeletionGoogle(idToken: String, success: () -> Unit) {
        if (mutableState.value.deletionReauthenticating) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                deletionReauthenticating = true,
                error = null,
            )
            when (val result = container.repository.reauthenticateDeletionGoogle(idToken)) {
                is AppResult.Success -> {
                    mutableState.value = mutableState.value.copy(
                        deletionReauthenticating = false,
                        deletionToken = result.value,
                    )
                    success()
                }
                is AppResult.Failure -> mutableState.value = mutableState.value.copy(
                    deletionReauthenticating = false,
                    error = result.message,
                )
            }
        }
    }

    fun logout() {
        // Only logs out through the container, and this view model's state stays as it is.
        viewModelScope.launch { container.logout() }
    }
}
