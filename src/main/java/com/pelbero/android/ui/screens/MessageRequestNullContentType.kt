/*
 * Used by the request screen through MessageRequestContentType, which gives every request row the
 * same content type.
 */
package com.pelbero.android.ui.screens

// Default content type for lazy list items: every item maps to null.
object MessageRequestNullContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores the item, so every item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
