// A plain stand-in for Google's credential provider (Google Play services' sign-in service), which
// can't run here. androidx.credentials finds it as a device does, through the provider meta-data
// of a service in the app's package, and it answers a Sign in with Google request with a
// GoogleIdTokenCredential whose ID token the stand-in chat server (stubs/server) accepts.
//
// ID token format: an unsigned JWT, base64url(header).base64url(payload). (empty signature), with
// header {"alg":"none","typ":"JWT"} and payload {iss:"https://accounts.google.com", sub, email,
// name, exp}.
package com.pelbero.android.stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.util.Base64
import java.util.concurrent.Executor

class StandInGoogleCredentialProvider(@Suppress("unused") private val context: Context) : CredentialProvider {
    /** The Google account the provider signs in as. */
    data class Account(
        val email: String,
        val name: String,
        val sub: String = "stand-in-" + email.trim().lowercase(),
    )

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val signedIn = account
        executor.execute {
            if (cancellationSignal?.isCanceled == true) return@execute
            when {
                signedIn == null -> callback.onError(NoCredentialException("No Google account on this device"))
                else -> callback.onResult(
                    GetCredentialResponse(
                        GoogleIdTokenCredential.Builder()
                            .setId(signedIn.email)
                            .setIdToken(idToken(signedIn))
                            .setDisplayName(signedIn.name)
                            .build(),
                    ),
                )
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Google sign-in creates no credentials")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        private const val CREDENTIAL_PROVIDER_KEY = "androidx.credentials.CREDENTIAL_PROVIDER_KEY"
        private const val SERVICE_NAME = "com.pelbero.android.stubs.CredentialProviderMetadataHolder"

        /** The account a sign-in returns; null answers NoCredentialException. */
        @Volatile @JvmStatic var account: Account? = null

        /**
         * Offers the provider to the app as a device does: a service in the app's own package
         * whose meta-data names this class. On SDK 34+ androidx.credentials prefers the
         * framework's credential service, which Robolectric backs with a binder that never
         * answers; it is switched off so the library falls back to the named provider, as on a
         * device without one. Call before the app first asks for a credential.
         */
        @JvmStatic
        fun install(context: Context) {
            val app = context.applicationContext
            ShadowServiceManager.setServiceAvailability("credential", false)
            shadowOf(app.packageManager).addOrUpdateService(
                ServiceInfo().apply {
                    name = SERVICE_NAME
                    packageName = app.packageName
                    applicationInfo = app.applicationInfo
                    exported = false
                    metaData = Bundle().apply {
                        putString(CREDENTIAL_PROVIDER_KEY, StandInGoogleCredentialProvider::class.java.name)
                    }
                },
            )
        }

        /** The ID token the provider hands out for an account, also usable to drive the server directly. */
        @JvmStatic
        fun idToken(account: Account): String {
            // The token is unsigned, with alg none and an empty signature part, whereas Google's
            // own ID tokens carry Google's signature.
            val header = JSONObject().put("alg", "none").put("typ", "JWT")
            val payload = JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("sub", account.sub)
                .put("email", account.email)
                .put("name", account.name)
                .put("exp", System.currentTimeMillis() / 1000 + 3600)
            val encoder = Base64.getUrlEncoder().withoutPadding()
            return encoder.encodeToString(header.toString().toByteArray()) + "." +
                encoder.encodeToString(payload.toString().toByteArray()) + "."
        }
    }
}
