/*
 * Turns an item-to-key function into an index lookup over a fixed list.
 */
package com.pelbero.android.ui.screens

class IndexedItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
