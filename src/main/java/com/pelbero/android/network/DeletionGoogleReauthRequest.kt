/*
 * Carries one ID token string as an immutable value type.
 */
package com.pelbero.android.network

data class DeletionGoogleReauthRequest(val idToken: String)
