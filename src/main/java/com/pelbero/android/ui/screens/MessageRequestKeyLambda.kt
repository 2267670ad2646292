package com.pelbero.android.ui.screens

import com.pelbero.android.model.MessageRequest
import kotlin.jvm.internal.Lambda

class MessageRequestKeyLambda(private val key: (MessageRequest) -> Any, private val items: List<MessageRequest>) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Index must lie within items; otherwise get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
