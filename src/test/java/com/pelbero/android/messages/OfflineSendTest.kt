/*
 * Tests offline sending, built on ChatTest. With Gateway offline, ann's text is tried, counted at
 * Gateway and refused, and the UI state is checked after each try. A second test makes sure a
 * queued text never crosses over to the next account. attempt ties each check to a finished try,
 * so the UI is read only after the app has handled the failure.
 */
package com.pelbero.android.messages

import android.os.Looper
import com.pelbero.android.accounts.AccountsTest.Companion.WELCOME
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OfflineSendTest : ChatTest() {
    /** Waits for the app's [n]th send to hit the dead network and for the app to take the failure in. */
    private fun attempt(n: Int) = waitUntil {
        // A send is counted as soon as its request line arrives, before the app sees the
        // connection die. The wait therefore also requires no running calls and an idle main
        // looper.
        Gateway.sends.get() == n && container.authenticatedHttpClient.dispatcher.runningCallsCount() == 0 &&
            shadowOf(Looper.getMainLooper()).isIdle
    }

    /**
     * Job 15: a text sent offline stays queued, is retried when the network returns, shows as
     * failed after three tries, and a retry by hand delivers it.
     */
    @Test
    fun queuedRetriedFailedAndRetriedByHand() {
        openChat()
        Gateway.offline()
        type("Are you there?")
        click("Send")
        // Try 1 comes from Send, and tries 2 and 3 come only from networkBack. Gateway stays
        // offline, so each try fails, and after three the text shows Not sent.
        for (n in 1..3) {
            if (n > 1) networkBack()
            attempt(n)
            check(shows(if (n < 3) "Sending" else "Not sent")) { "after try $n" }
        }
        // Gateway goes back online before Retry, so the manual try gets through.
        Gateway.online = true
        tap("Retry")
        bea.awaitEvent("message:new") { it.optString("text") == "Are you there?" }
        waitUntil { shows("Sent") }
    }

    /** Job 15: a text one account left queued is neither shown nor sent by the next account signed in on this device. */
    @Test
    fun anotherAccountsQueuedTextStaysTheirs() {
        openChat()
        Gateway.offline()
        type("Are you there?")
        click("Send")
        attempt(1)
        // Back online before switching accounts, so if the next session sent the queued text it
        // would reach the server and fail the check on the server's messages.
        Gateway.online = true
        click("Back")
        tap("Profile")
        waitForText("Log out")
        tap("Log out", scroll = true)
        waitForText(WELCOME)
        scenario.close()
        // Connected so ann can await bea's message.
        ann.connect()
        signIn(bea)
        launch()
        waitForText(ann.name)
        tap(ann.name)
        waitForText("Message")
        type("Hello Ann")
        click("Send")
        ann.awaitEvent("message:new") { it.optString("text") == "Hello Ann" }
        val texts = ann.send("GET", "v1/conversations/$chat/messages?limit=100").getJSONArray("messages")
        // The only message on the server is bea's.
        assertEquals(listOf("Hello Ann"), (0 until texts.length()).map { texts.getJSONObject(it).optString("text") })
        assertEquals(0, count("Are you there?"))
    }
}
