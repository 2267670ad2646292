/*
 * Runs the app's main activity under Robolectric as one JUnit test. It launches the activity and
 * waits for the UI to settle, then prints the StubServer URL and every text in the Compose
 * semantics tree. Last, it renders the activity window into a PNG under target/start. The waits
 * must come before the semantics read, or text that arrives late would be missing from the
 * printout.
 */
package com.pelbero.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import com.pelbero.android.support.AppTest
import com.pelbero.android.support.StubServer
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: does the host's part and no more. Robolectric stands in for the device; the keystore
 * stand-in is put in place and the stand-in chat server started (AppTest), then MainActivity is
 * launched, left to settle, and the texts on its screen are printed and the screen drawn to a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample : AppTest() {
    @Test
    fun start() {
        val scenario = launch()
        // The first wait settles Compose. The one-second sleep lets work outside Compose's idle
        // tracking finish, and the second wait settles whatever that work changed.
        compose.waitForIdle()
        Thread.sleep(1_000)
        compose.waitForIdle()
        println("Chat server: ${StubServer.url}")
        println("On screen:")
        texts(compose.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size. The w360dp-h640dp-xhdpi qualifier
            // gives a screen of 720 × 1280 pixels, since xhdpi is a density of 2.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the directory the test runs in. parentFile is non-null
            // because the path has a directory part.
            val file = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: ${file.absolutePath}")
        }
    }

    /**
     * Walks the semantics tree depth-first, listing a node's own texts before its children's.
     * Nodes without a Text property add nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
