/*
 * Holds a user's public profile; relationshipStatus defaults to "NONE", and the avatar timestamp
 * and conversationId default to null.
 */
package com.pelbero.android.network

data class PublicUserDto(
    val id: String,
    val displayName: String,
    val username: String?,
    val avatarUpdatedAt: String? = null,
    val relationshipStatus: String = "NONE",
    val conversationId: String? = null,
)
