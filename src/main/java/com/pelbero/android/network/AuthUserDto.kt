/*
 * User id, display name and email-verified flag, which defaults to false.
 */
package com.pelbero.android.network

data class AuthUserDto(
    val id: String,
    val displayName: String,
    val emailVerified: Boolean = false
)
