/*
 * Builds the OkHttp client and the Retrofit ChatApi for the chat server, and adds the stored
 * access token as a Bearer header to each request. When OkHttp reports an authentication
 * challenge, the authenticator does one of two things under a lock. If another request has already
 * refreshed the token, it retries with the current token. Otherwise it calls refresh through a
 * separate plain client, saves the new token pair, calls refreshed and retries. A refresh status
 * that SessionPolicy treats as terminal clears the store and calls invalidSession. A chain that
 * already holds two responses is given up, so each request gets at most one authenticated retry.
 */
package com.pelbero.android.network

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkModule(private val tokenStore: TokenStore, private val refreshed: () -> Unit, private val invalidSession: () -> Unit) {
    private val refreshLock = ReentrantLock()
    /**
     * This uses a bare OkHttpClient with no interceptor or authenticator, so the refresh call
     * never carries the stale access token and a failed refresh cannot re-enter this
     * authenticator.
     */
    private val refreshApi by lazy {
        Retrofit.Builder().baseUrl(chatServerUrl).client(OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create()).build().create(ChatApi::class.java)
    }

    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain ->
            val builder = chain.request().newBuilder()
            tokenStore.accessToken?.let { builder.header("Authorization", "Bearer $it") }
            chain.proceed(builder.build())
        })
        .authenticator(Authenticator { _, response ->
            if (response.responseCount() >= 2) return@Authenticator null
            // The lock makes concurrent challenges wait in turn, so only the first one refreshes;
            // the others then see a changed token and retry without a second refresh.
            refreshLock.withLock {
                // This is the token that actually failed; comparing it with the store tells
                // whether someone else has already replaced it.
                val sentToken = response.request.header("Authorization")?.removePrefix("Bearer ")
                // The token was already refreshed by another request; retry with the current one.
                if (sentToken != tokenStore.accessToken) {
                    return@Authenticator response.request.newBuilder().header("Authorization", "Bearer ${tokenStore.accessToken}").build()
                }

                // With no refresh token, returning null hands the failed response back to the
                // caller unchanged.
                val refreshToken = tokenStore.refreshToken ?: return@Authenticator null
                val refreshResponse = runCatching {
                    // runBlocking waits for the refresh on this OkHttp thread while it still holds
                    // the lock; a thrown error becomes null, so the session is kept and nothing is
                    // retried.
                    runBlocking { refreshApi.refresh(RefreshRequest(refreshToken)) }
                }.getOrNull() ?: return@Authenticator null

                if (refreshResponse.isSuccessful && refreshResponse.body() != null) {
                    // The new pair is saved before the retry is built, so later requests pick up
                    // the fresh token through the interceptor.
                    tokenStore.save(refreshResponse.body()!!.accessToken, refreshResponse.body()!!.refreshToken)
                    refreshed()
                    return@Authenticator response.request.newBuilder().header("Authorization", "Bearer ${refreshResponse.body()!!.accessToken}").build()
                }

                // Other failed refresh codes leave the tokens in place, so a later request can try
                // refreshing again.
                if (SessionPolicy.refreshIsTerminal(refreshResponse.code())) {
                    tokenStore.clear()
                    invalidSession()
                }
                null
            }
        })
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * This shares the client above, so every ChatApi call gets the header and the refresh
     * handling.
     */
    val api: ChatApi = Retrofit.Builder().baseUrl(chatServerUrl).client(client)
        .addConverterFactory(GsonConverterFactory.create()).build().create(ChatApi::class.java)
}

/**
 * The chat server's address. A device uses the built-in one; the system property chat.server.url
 * points a run at another server.
 */
val chatServerUrl: String get() = System.getProperty("chat.server.url") ?: "https://chat-server.example/"

/** Where an attachment's bytes are served (GET v1/messages/{id}/media, authenticated). */
fun mediaUrl(messageId: String): String = "${chatServerUrl}v1/messages/$messageId/media"

// Number of responses in the chain, this one included.
private fun Response.responseCount(): Int = generateSequence(this) { it.priorResponse }.count()
