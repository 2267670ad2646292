/*
 * Keeps the access and refresh tokens in EncryptedSharedPreferences stored under the name
 * "secure_session", encrypted with an AES256-GCM master key. Each property read goes straight to
 * the preferences. Writes go through save, which stores both tokens together, or through clear,
 * which removes every entry in that store.
 */
package com.pelbero.android.network

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenStore(context: Context) {
    private val preferences = EncryptedSharedPreferences.create(
        context,
        "secure_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var accessToken: String?
        get() = preferences.getString(ACCESS_TOKEN, null)
        private set(value) = preferences.edit().putString(ACCESS_TOKEN, value).apply()

    var refreshToken: String?
        get() = preferences.getString(REFRESH_TOKEN, null)
        private set(value) = preferences.edit().putString(REFRESH_TOKEN, value).apply()

    @Synchronized
    fun save(access: String, refresh: String) {
        // commit writes synchronously, so both tokens are persisted before save returns, unlike
        // the apply used in clear; @Synchronized keeps concurrent saves on one instance from
        // interleaving.
        preferences.edit().putString(ACCESS_TOKEN, access).putString(REFRESH_TOKEN, refresh).commit()
    }

    fun clear() = preferences.edit().clear().apply()

    private companion object { const val ACCESS_TOKEN = "access_token"; const val REFRESH_TOKEN = "refresh_token" }
}
