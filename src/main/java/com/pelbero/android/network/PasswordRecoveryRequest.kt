/*
 * The body of a password recovery request, holding only the email.
 */
package com.pelbero.android.network

data class PasswordRecoveryRequest(
    val email: String,
)
