/*
 * Adapts a per-request content type function to the index-based form that lazy list items take,
 * reading the request from the captured list.
 */
package com.pelbero.android.ui.screens

import com.pelbero.android.model.MessageRequest

class MessageRequestContentType(private val contentType: (MessageRequest) -> Any?, private val items: List<MessageRequest>) : Function1<Int, Any?> {
    /**
     * Maps an index to its request's content type; the index must be in range.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
