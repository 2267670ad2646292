/*
 * Holds a user's display name, nullable username and a string timestamp.
 */
package com.pelbero.android.network

data class ProfileUpdatedDto(
    val userId: String,
    val displayName: String,
    val username: String?,
    val at: String,
)
