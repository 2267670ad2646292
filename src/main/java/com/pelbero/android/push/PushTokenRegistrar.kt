/*
 * Registers the device's Firebase Messaging token with the chat repository under a per-install
 * device id, and revokes it on demand. registerCurrent fetches the current token and hands it to
 * register, which sends it with retries from a coroutine in the supplied scope. Each entry point
 * returns early unless repository.hasSession is true, and registerCurrent also returns early when
 * no FirebaseApp is initialized.
 */
package com.pelbero.android.push

import android.content.Context
import android.util.Log
import com.pelbero.android.data.AppResult
import com.pelbero.android.data.ChatRepository
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PushTokenRegistrar(
    private val context: Context,
    private val repository: ChatRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Created once per install and stored under "id", so later launches reuse the same value.
     */
    val deviceId by lazy {
        val preferences = context.getSharedPreferences("push_device", Context.MODE_PRIVATE)
        preferences.getString("id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("id", it).apply() }
    }

    fun registerCurrent() {
        if (!repository.hasSession || FirebaseApp.getApps(context).isEmpty()) return
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener(::register)
            .addOnFailureListener { failure ->
                Log.w("ClearChatPush", "fcm_token_fetch_failed type=${failure::class.java.simpleName}")
            }
    }

    fun register(token: String) {
        if (!repository.hasSession) return
        scope.launch {
            repeat(5) { attempt ->
                if (!repository.hasSession) return@launch
                when (repository.registerPushToken(token, deviceId)) {
                    is AppResult.Success -> {
                        Log.i("ClearChatPush", "token_registered attempt=${attempt + 1}")
                        return@launch
                    }
                    is AppResult.Failure -> {
                        // Failed attempts one to four wait 1, 2, 4 and then 8 seconds; a fifth
                        // failure ends the loop and reaches the final log.
                        if (attempt < 4) delay(1_000L shl attempt)
                    }
                }
            }
            Log.w("ClearChatPush", "token_registration_failed attempts=5")
        }
    }

    suspend fun revoke() {
        if (repository.hasSession) repository.revokePushToken(deviceId)
    }
}
