package com.pelbero.android.navigation

import android.app.Activity
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.pelbero.android.auth.GoogleCredentialSignIn
import com.pelbero.android.auth.logGoogleCredentialFailure
import com.pelbero.android.ui.state.AuthViewModel

/**
 * Dismissing the sheet is silent. Any other exception is logged and reported to the view model
 * rather than thrown to the caller.
 */
internal suspend fun AuthViewModel.signInWithGoogle(
    activity: Activity,
    finishAuth: () -> Unit,
) {
    try {
        val credential = GoogleCredentialSignIn(activity).getIdToken()
        google(credential, finishAuth)
    } catch (_: GetCredentialCancellationException) {
        // user dismissed the sheet, nothing to do
    } catch (e: Exception) {
        logGoogleCredentialFailure(e)
        googleCredentialFailed()
    }
}
