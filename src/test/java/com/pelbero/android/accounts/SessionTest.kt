/*
 * Tests session lifetime. It covers an expired access token renewed by refresh, a refused refresh
 * ending the session, logout removing the push token, and account deletion after re-verifying with
 * Google or a password. deleteAccount walks the profile screen's delete flow. It runs the given
 * verify step between opening the delete dialog and confirming.
 */
package com.pelbero.android.accounts

import androidx.lifecycle.Lifecycle
import com.pelbero.android.network.RealtimeClient
import com.pelbero.android.network.TokenStore
import com.pelbero.android.support.Peer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : AccountsTest() {
    private fun deleteAccount(verify: () -> Unit) {
        waitForText(CHATS)
        tap("Profile")
        waitForText("Delete account")
        tap("Delete account", scroll = true)
        verify()
        waitForText("Delete permanently")
        tap("Delete permanently")
        waitForText(WELCOME)
    }

    @Test
    fun expiredTokenRefreshesOnceAndRefusedRefreshEndsSession() {
        val me = Peer.create("Eve")
        Peer.befriend(Peer.create("Bea"), me)
        signIn(me)
        // The server refuses the stored access token, as it does once it has expired.
        TokenStore(app).run { save("expired", refreshToken!!) }
        val scenario = launch()
        waitForText("Bea")
        // The refresh replaced the stored access token with a new one.
        assertTrue(container.repository.accessToken.let { it != null && it != "expired" })
        // The session is ended on the server (signed out elsewhere): its refresh token is refused.
        me.send("POST", "v1/auth/logout", JSONObject().put("refreshToken", TokenStore(app).refreshToken), auth = false)
        // Coming back to the app reloads the chats with the refused session.
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        // The refused refresh returns the app to the welcome screen with no session left.
        waitForText(WELCOME)
        assertFalse(container.repository.hasSession)
    }

    @Test
    fun logOutRevokesPushAndClearsSession() {
        val me = Peer.create("Lou")
        signIn(me)
        // Hands the app a new push token and waits until the server holds exactly one for this
        // peer.
        messaging.onNewToken("fcm-${me.username}")
        waitUntil { pushTokens(me).length() == 1 }
        launch()
        waitForText(CHATS)
        tap("Profile")
        waitForText("Log out")
        tap("Log out", scroll = true)
        waitForText(WELCOME)
        // Logout must remove the push token on the server, clear the access token and drop the
        // realtime socket. The socket is read by reflection from the private field.
        assertEquals(0, pushTokens(me).length())
        assertNull(container.repository.accessToken)
        assertNull(RealtimeClient::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(container.realtime))
    }

    @Test
    fun deleteAccountAfterVerifyingWithGoogleOrPassword() {
        val viewer = Peer.create("Vic")
        val gia = Peer.create("Gia")
        // The Google account uses the peer's email and password, so it links to that existing
        // account.
        signInWithGoogle(google(gia.email, "Gia"), gia.password)
        launch()
        // The Google-linked account verifies with Google. The password-only account must pass the
        // password step, failing once with a wrong password first.
        deleteAccount { tap("Verify with Google") }
        val ida = Peer.create("Ida")
        signIn(ida)
        deleteAccount {
            type("Current password", "not-her-password")
            tap("Verify password")
            waitForText("Incorrect password.")
            type("Current password", ida.password)
            tap("Verify password")
        }
        // Neither deleted user can still be looked up by username.
        for (gone in listOf(gia, ida)) {
            assertFalse(runCatching { viewer.send("GET", "v1/users/by-username/${gone.username}") }.isSuccess)
        }
    }
}
