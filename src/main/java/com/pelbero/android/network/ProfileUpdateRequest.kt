/*
 * Pairs a display name with a username; neither may be null.
 */
package com.pelbero.android.network

data class ProfileUpdateRequest(
    val displayName: String,
    val username: String,
)
