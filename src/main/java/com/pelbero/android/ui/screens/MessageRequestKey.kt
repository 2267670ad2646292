/*
 * Lets a lazy list key request rows by index: the index picks a request from the captured list,
 * and key maps it to the key.
 */
package com.pelbero.android.ui.screens

import com.pelbero.android.model.MessageRequest

class MessageRequestKey(private val key: (MessageRequest) -> Any, private val items: List<MessageRequest>) : Function1<Int, Any> {
    /**
     * Index must lie within items; otherwise get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
