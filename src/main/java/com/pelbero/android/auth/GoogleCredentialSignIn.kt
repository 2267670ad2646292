/*
 * Gets a Google ID token through the AndroidX Credential Manager. getIdToken hands tryRequest to
 * requestGoogleIdToken, which simply runs it. tryRequest asks for a sign-in-with-Google credential
 * tied to the web client ID and accepts only a Google ID token credential.
 * logGoogleCredentialFailure logs a failed request by exception class and credential error type.
 */
package com.pelbero.android.auth

import android.app.Activity
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

class GoogleCredentialSignIn(private val activity: Activity) {
    private val manager = CredentialManager.create(activity)

    suspend fun getIdToken(): String = requestGoogleIdToken(::tryRequest)

    private suspend fun tryRequest(): String {
        val googleIdOption = GetSignInWithGoogleOption.Builder(GOOGLE_WEB_CLIENT_ID)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        // getCredential suspends while the system shows its sign-in UI over the activity, and
        // throws a GetCredentialException when the user cancels or no credential is available.
        val result = manager.getCredential(activity, request)
        val credential = result.credential
        // Any other credential, such as a password or a custom credential of another type, fails
        // with IllegalStateException. That is not a GetCredentialException, so
        // logGoogleCredentialFailure reports it as type=not-credential-exception.
        if (
            credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            throw IllegalStateException("Unsupported Google credential")
        }
        return GoogleIdTokenCredential.createFrom(credential.data).idToken
    }
}

private const val GOOGLE_SIGN_IN_LOG_TAG = "CharloGoogleSignIn"

/**
 * Logs only the exception class and credential error type, never the message, so no token or
 * account text reaches the log.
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

/**
 * Runs the given request once and returns its token unchanged, with no retry and no exception
 * handling, so failures reach the caller.
 */
suspend fun requestGoogleIdToken(request: suspend () -> String): String = request()
