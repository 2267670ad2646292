/*
 * Checks three pure rules without starting the app: how MessageStateReducer folds incoming
 * messages and receipts into a shown list, how pasted and typed composer text is cleaned, and when
 * a read receipt may be published. Each test builds its input by hand and traces it through one
 * call, so a change to any of these rules fails here before the UI tests run.
 */
package com.pelbero.android.messages

import com.pelbero.android.ForegroundVisibility
import com.pelbero.android.canPublishRead
import com.pelbero.android.network.MessageDto
import com.pelbero.android.ui.normalizePastedText
import com.pelbero.android.ui.sanitizeComposerEdit
import com.pelbero.android.ui.state.MessageStateReducer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatRulesTest {
    /**
     * Every message shares conversation "c", sender "ann" and kind TEXT, and the text defaults to
     * the id, so merge results can be told apart by id alone. A clientId links a queued message to
     * the server copy that later replaces it.
     */
    private fun message(id: String, clientId: String? = null, text: String = id) =
        MessageDto(id, "c", "ann", "TEXT", text, "2026-01-01T00:00:00Z", clientMessageId = clientId)

    /** MessageStateReducer: the newest stays first, a copy takes the place of what it copies, receipts only move forward. */
    @Test
    fun reducerMergesInPlaceAndReceiptsOnlyMoveForward() {
        val older = message("m1")
        // The server copy s1 carries clientId "a", so it takes a's slot in [b, a, m1] instead of
        // going to the top, which gives [b, s1, m1].
        val queued = listOf(message("b", "b"), message("a", "a"), older)
        // The first of two queued texts goes out: its sent copy stays below the second.
        assertEquals(listOf("b", "s1", "m1"), MessageStateReducer.merge(queued, listOf(message("s1", "a"))).map { it.id })
        // A new message goes first; a fresh copy of a shown one replaces it.
        val merged = MessageStateReducer.merge(listOf(older), listOf(message("n"), message("m1", text = "fresh")))
        // m1 matches by id, so its fresh text replaces the old entry and no second m1 is added.
        assertEquals(listOf("n" to "n", "m1" to "fresh"), merged.map { it.id to it.text })

        var list = listOf(message("s1"), older)
        list = MessageStateReducer.receipt(list, "s1", "bea", "DELIVERED")
        assertEquals("DELIVERED", list[0].receipts.single().state)
        // DELIVERED after READ is ignored, and single() shows that one user's receipts update a
        // single entry and never pile up.
        list = MessageStateReducer.receipt(MessageStateReducer.receipt(list, "s1", "bea", "READ"), "s1", "bea", "DELIVERED")
        assertEquals("READ", list[0].receipts.single().state)
        // Receipts for s1 leave m1 untouched.
        assertTrue(list[1].receipts.isEmpty())
    }

    /** TextNormalization: pasted markup, entities, controls and invisible characters are cleaned; typing is left alone. */
    @Test
    fun pastedTextIsCleanedTypedTextIsNot() {
        // Tags are dropped, entities are decoded and CRLF becomes a single newline.
        assertEquals("Tom & \"Jerry\" <3\nnext", normalizePastedText("<b>Tom</b> &amp; &quot;Jerry&quot; &lt;3\r\nnext"))
        // An escaped entity stays the text it showed.
        assertEquals("&quot; and &#39;", normalizePastedText("&amp;quot; and &amp;#39;"))
        // The zero-width space, the bell and the byte-order mark are removed, but the tab stays.
        assertEquals("ab\tc", normalizePastedText("a\u200Bb\u0007\tc\uFEFF"))
        // Typing one character, even "<", is not cleaned, and a deletion (next line) is never
        // undone.
        assertEquals("a <", sanitizeComposerEdit("a ", "a <"))
        assertEquals("a", sanitizeComposerEdit("a <b>", "a"))
        // A paste into the middle is cleaned; the text around it stays as it was.
        assertEquals("say hi <now>", sanitizeComposerEdit("say  <now>", "say <i>hi</i> <now>"))
    }

    /** canPublishRead: only the chat on screen, with the app resumed and the screen on and unlocked. */
    @Test
    fun readsArePublishedOnlyForTheVisibleChat() {
        val visible = ForegroundVisibility(resumed = true, interactive = true, unlocked = true)
        assertTrue(canPublishRead("c", "c", visible))
        assertFalse(canPublishRead("c", "d", visible))
        // A null chat never matches.
        assertFalse(canPublishRead("c", null, visible))
        // If any one of the three flags is false, the read is blocked.
        for (hidden in listOf(visible.copy(resumed = false), visible.copy(interactive = false), visible.copy(unlocked = false))) {
            assertFalse(canPublishRead("c", "c", hidden))
        }
    }
}
