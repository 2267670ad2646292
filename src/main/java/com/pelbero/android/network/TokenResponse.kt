package com.pelbero.android.network

/**
 * Login, Google sign-in and refresh all answer with both tokens.
 */
data class TokenResponse(
    val accessToken: String,
    val refreshToken: String,
)
