/*
 * Wraps Material3 TopAppBar with a one-line title that ends in an ellipsis when too long, an
 * optional back arrow and a slot for action buttons. The bar keeps no state of its own.
 */
package com.pelbero.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/** The app's top bar; without onBack it shows no back arrow (a root screen such as Chats). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClearChatTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (onBack != null) {
                // The arrow comes from the AutoMirrored set, so it points the other way in
                // right-to-left layouts, and a click calls onBack directly.
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
                }
            }
        },
        actions = actions,
    )
}
