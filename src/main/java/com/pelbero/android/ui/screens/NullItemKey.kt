package com.pelbero.android.ui.screens

// Default item key for lazy list items: always null.
object NullItemKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
