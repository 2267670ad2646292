/*
 * Wraps a single refresh token string as a request payload.
 */
package com.pelbero.android.network

data class RefreshRequest(val refreshToken: String)
