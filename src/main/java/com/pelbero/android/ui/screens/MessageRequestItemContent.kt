/*
 * Shows the request at a given list position as a row inside a lazy list item.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelbero.android.model.MessageRequest

@Composable
fun LazyItemScope.MessageRequestItemContent(items: List<MessageRequest>, index: Int, onOpen: () -> Unit) {
    // An index outside items throws.
    val request = items[index]
    RequestRow(request, onOpen)
}
