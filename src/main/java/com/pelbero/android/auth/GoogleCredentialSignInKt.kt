@file:JvmName("GoogleCredentialSignInKt")

package com.pelbero.android.auth

import android.util.Log
import androidx.credentials.exceptions.GetCredentialException

private const val GOOGLE_SIGN_IN_LOG_TAG = "CharloGoogleSignIn"

/**
 * Logs only the exception class name and, for GetCredentialException, its type; the message is
 * never written to logcat.
 */
fun logGoogleCredentialFailure(error: Exception) {
    val credentialError = error as? GetCredentialException
    val type = credentialError?.type ?: "not-credential-exception"
    Log.w(
        GOOGLE_SIGN_IN_LOG_TAG,
        "credential_request_failed exception=${error.javaClass.simpleName} type=$type",
    )
}

const val GOOGLE_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

suspend fun requestGoogleIdToken(request: suspend () -> String): String = request()
