package com.pelbero.android.messages

import android.os.Looper
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OfflineSendTest : ChatTest() {
    /** Waits for the app's [n]th send to hit the dead network and for the app to take the failure in. */
    private fun attempt(n: Int) = waitUntil {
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
        for (n in 1..3) {
            if (n > 1) networkBack()
            attempt(n)
            check(shows(if (n < 3) "Sending" else "Not sent")) { "after try $n" }
        }
        Gateway.online = true
        tap("Retry")
        bea.awaitEvent("message:new") { it.optString("text") == "Are you there?" }
        waitUntil { shows("Sent") }
    }
}
