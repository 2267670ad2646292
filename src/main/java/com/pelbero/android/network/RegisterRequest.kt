/*
 * Registration payload where email and display name may be null but password and username may not.
 */
package com.pelbero.android.network

data class RegisterRequest(val email: String?, val password: String, val displayName: String?, val username: String)
