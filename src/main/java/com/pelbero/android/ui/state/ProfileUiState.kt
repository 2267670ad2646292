/*
 * Holds the profile state as one immutable value, and every field has a default, so callers change
 * it with copy.
 */
package com.pelbero.android.ui.state

import com.pelbero.android.network.ProfileDto

/**
 * The defaults describe a first load: loading is true, and profile, error, progress and username
 * results stay null until set.
 */
data class ProfileUiState(
    val loading: Boolean = true,
    val profile: ProfileDto? = null,
    val error: String? = null,
    val uploadProgress: Float? = null,
    val saving: Boolean = false,
    val deleting: Boolean = false,
    val success: String? = null,
    val usernameChecking: Boolean = false,
    val usernameAvailable: Boolean? = null,
    val deletionReauthenticating: Boolean = false,
    val deletionToken: String? = null,
)
