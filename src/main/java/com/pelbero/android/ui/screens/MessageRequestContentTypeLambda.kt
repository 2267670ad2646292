package com.pelbero.android.ui.screens

import com.pelbero.android.model.MessageRequest
import kotlin.jvm.internal.Lambda

class MessageRequestContentTypeLambda(private val contentType: (MessageRequest) -> Any?, private val items: List<MessageRequest>) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Maps an index to its request's content type; the index must be in range.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
