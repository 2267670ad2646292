/*
 * Google sign-in outcome: authenticated, needs confirmation, or failed with a message.
 */
package com.pelbero.android.data

sealed interface GoogleAuthResult {
    data object Authenticated : GoogleAuthResult
    data object ConfirmationRequired : GoogleAuthResult
    data class Failure(val message: String) : GoogleAuthResult
}
