/*
 * Holds one user's profile as plain values, with times kept as strings; fields that have defaults,
 * such as chatIds or hasGoogle, may be omitted.
 */
package com.pelbero.android.network

data class ProfileDto(
    val id: String,
    val email: String?,
    val displayName: String,
    val username: String?,
    val usernameFinalized: Boolean = false,
    val emailVerifiedAt: String?,
    val status: String,
    val createdAt: String,
    val avatarUpdatedAt: String? = null,
    val nextUsernameChangeAt: String? = null,
    val chatIds: List<ChatIdDto> = emptyList(),
    val hasPassword: Boolean = false,
    val hasGoogle: Boolean = false,
)
