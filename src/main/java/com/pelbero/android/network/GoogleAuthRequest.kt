/*
 * Holds an ID token plus an optional current password that is null when omitted.
 */
package com.pelbero.android.network

data class GoogleAuthRequest(
    val idToken: String,
    val currentPassword: String? = null,
)
