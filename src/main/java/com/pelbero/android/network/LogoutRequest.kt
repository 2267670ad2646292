/*
 * Carries one refresh token string as an immutable value.
 */
package com.pelbero.android.network

data class LogoutRequest(val refreshToken: String)
