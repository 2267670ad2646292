/*
 * Gives a lazy list a content type per message index; every index in range yields null, so all
 * message rows share one type.
 */
package com.pelbero.android.ui.screens

import com.pelbero.android.network.MessageDto

class MessageItemContentType(
    private val items: List<MessageDto>,
) : (Int) -> Any? {
    // Every item has the same (null) content type
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, matching MessageItemKey.
        items[index]
        return null
    }
}
