/*
 * Robolectric UI tests for the profile screen. They cover renaming with username checks and the
 * change cooldown, avatar upload through the photo picker followed by dark mode, and the call
 * diagnostics log. Each test creates a peer on the server, signs in and reaches the profile
 * through openProfile. It then checks results both on screen and through the server API as that
 * peer.
 */
package com.pelbero.android.accounts

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import com.pelbero.android.call.CallDiagnostics
import com.pelbero.android.support.Peer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AccountsTest() {
    /**
     * signIn runs before launch, so the app starts with a session. Waiting for Dark mode shows
     * that the profile screen has loaded.
     */
    private fun openProfile(me: Peer) = signIn(me).let { launch() }.also {
        waitForText(CHATS)
        tap("Profile")
        waitForText("Dark mode")
    }

    /**
     * Types a handle from Peer.handle and waits until the screen reports it available, so that a
     * later save is enabled.
     */
    private fun newUsername(): String = Peer.handle("ava").also {
        type("Username", it)
        waitForText("Username is available")
    }

    @Test
    fun changeNameAndUsernameThenCooldown() {
        val me = Peer.create("Ava")
        openProfile(me)
        // The new peer's email is shown as not verified.
        waitForText("Email: ${me.email} (not verified)")
        // Another peer already holds this username, so the save button must stay disabled.
        type("Username", Peer.create("Bo").username)
        waitForText("That username isn’t available")
        compose.onNodeWithText("Save changes").assertIsNotEnabled()
        type("Display name", "Ava Stone")
        val first = newUsername()
        tap("Save changes", scroll = true)
        waitForText("Profile updated")
        // Reads the profile back from the server to prove the save reached it.
        assertEquals("Ava Stone" to first, me.send("GET", "v1/me").let { it.getString("displayName") to it.getString("username") })
        // A second username change right after the first hits the cooldown. The cooldown message
        // ends with a date, hence the substring match.
        newUsername()
        tap("Save changes", scroll = true)
        waitForText("You can change your username again on ", substring = true)
    }

    @Test
    fun uploadAvatarAndSwitchDarkMode() {
        val me = Peer.create("Ana")
        val scenario = openProfile(me)
        // The image bytes are written to the cache, so the picker result can point at a file URI.
        val png = File(app.cacheDir, "face.png").apply { writeBytes(PNG) }
        tap("Change photo")
        // The system photo picker answers with the picked image.
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        // Waits until the server records an avatar timestamp, which proves the upload went
        // through.
        waitUntil { !me.send("GET", "v1/me").isNull("avatarUpdatedAt") }
        // The picture replaces the initials on the reloaded profile.
        waitUntil { compose.onAllNodesWithText("A").fetchSemanticsNodes().isEmpty() && compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        // The only toggleable node is taken to be the dark mode switch.
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        scenario.onActivity {
            // With dark mode on, the light status bar appearance is turned off.
            assertFalse(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars)
        }
    }

    @Test
    fun callDiagnosticsViewShareAndDelete() {
        // Recording before launch puts a known event into the log.
        CallDiagnostics.record(app, "probe_event")
        val scenario = openProfile(Peer.create("Dia"))
        tap("Call diagnostics", scroll = true)
        // Log entries appear as key=value text, so the match is by substring.
        waitForText("event=probe_event", substring = true)
        tap("Export or share diagnostics")
        scenario.onActivity { activity ->
            val chooser = shadowOf(activity).nextStartedActivity
            // The export goes through a chooser that wraps a send intent whose stream is a content
            // URI. Reading that URI back proves the exported file holds the event.
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("content", uri.scheme)
            assertTrue(app.contentResolver.openInputStream(uri)!!.reader().readText().contains("probe_event"))
        }
        tap("Delete diagnostic log")
        waitForText("No diagnostics recorded.")
        // Deleting leaves the stored log completely empty.
        assertEquals("", CallDiagnostics.read(app))
    }
}
