/*
 * Turns a key that takes an index and a message into the index-only key lambda that lazy lists
 * take, looking the message up first.
 */
package com.pelbero.android.ui.screens

import com.pelbero.android.network.MessageDto

/**
 * Index must be within items, or the lookup throws before key runs.
 */
class MessageItemKey(
    private val key: (Int, MessageDto) -> Any,
    private val items: List<MessageDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
