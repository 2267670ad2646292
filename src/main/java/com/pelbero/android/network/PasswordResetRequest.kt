/*
 * Carries an email, a code and the new password as plain strings.
 */
package com.pelbero.android.network

data class PasswordResetRequest(val email: String, val code: String, val newPassword: String)
