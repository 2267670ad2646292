/*
 * Tests token refresh by driving NetworkModule's api against a LocalServer. Concurrent 401s must
 * share one refresh, a refresh that fails keeps the tokens, and a refused refresh clears them and
 * ends the session. The counters record what the server and the two callbacks saw, and
 * chat.server.url points at the local server for the test and is restored afterwards.
 */
package com.pelbero.android.network

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelbero.android.stubs.StandInAndroidKeyStore
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RefreshAuthenticatorTest {
    @Test
    fun refreshOnceAndEndTheSessionOnlyOnARefused401() {
        // Installed before TokenStore is created.
        StandInAndroidKeyStore.install()
        val tokens = TokenStore(ApplicationProvider.getApplicationContext())
        val refreshes = AtomicInteger()
        val refreshed = AtomicInteger()
        val ended = AtomicInteger()
        val refreshCode = AtomicInteger(200)
        LocalServer { exchange ->
            when {
                exchange.requestURI.path == "/v1/auth/refresh" -> {
                    refreshes.incrementAndGet()
                    // The delay keeps the refresh in flight while all four requests meet their
                    // 401, so they must all wait on the same refresh.
                    Thread.sleep(300)
                    refreshCode.get() to if (refreshCode.get() == 200) """{"accessToken":"new","refreshToken":"r2"}""" else "{}"
                }
                // Only the refreshed token is accepted; "old" always gets a 401.
                exchange.requestHeaders.getFirst("Authorization") == "Bearer new" -> 200 to "[]"
                else -> 401 to """{"error":"invalid_token"}"""
            }
        }.use { server ->
            val before = System.getProperty("chat.server.url")
            System.setProperty("chat.server.url", server.url)
            try {
                // The two callbacks feed the refreshed and ended counters.
                val api = NetworkModule(tokens, { refreshed.incrementAndGet() }, { ended.incrementAndGet() }).api
                fun call() = runBlocking { api.activeCalls().code() }

                // Four requests meet an expired token at once: one refresh serves them all.
                tokens.save("old", "r1")
                val codes = IntArray(4)
                (0 until 4).map { index -> thread { codes[index] = call() } }.forEach { it.join() }
                assertEquals(listOf(200, 200, 200, 200), codes.toList())
                // Expects exactly one refresh, one refreshed callback and no ended session.
                assertEquals(listOf(1, 1, 0), listOf(refreshes.get(), refreshed.get(), ended.get()))
                assertEquals("r2", tokens.refreshToken)

                // A refresh that fails otherwise keeps the session for a later try.
                tokens.save("old", "r2")
                refreshCode.set(503)
                // With the refresh returning 503, the original 401 stays as the answer.
                assertEquals(401, call())
                assertEquals("old" to "r2", tokens.accessToken to tokens.refreshToken)
                assertEquals(0, ended.get())

                // A refused refresh ends it.
                refreshCode.set(401)
                assertEquals(401, call())
                assertEquals(null to null, tokens.accessToken to tokens.refreshToken)
                assertEquals(1, ended.get())
            } finally {
                // Restores the property, or clears it if it was unset, so later tests see what
                // they had before.
                if (before == null) System.clearProperty("chat.server.url") else System.setProperty("chat.server.url", before)
            }
        }
    }
}
