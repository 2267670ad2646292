package com.pelbero.android.navigation

import android.app.Activity
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.pelbero.android.auth.GoogleCredentialSignIn
import com.pelbero.android.auth.logGoogleCredentialFailure
import com.pelbero.android.ui.state.AuthViewModel
import kotlin.coroutines.cancellation.CancellationException

/**
 * Dismissing the sheet is silent and the caller's cancellation goes on to the caller. Any other
 * exception is logged and reported to the view model rather than thrown to the caller.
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
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logGoogleCredentialFailure(e)
        googleCredentialFailed()
    }
}
