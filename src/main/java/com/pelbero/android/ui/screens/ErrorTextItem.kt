/*
 * Shows an error message as a full-width, centered line in the theme's error color, as one row of
 * a lazy list.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver means this can only be called from inside lazy list item content.
 */
@Composable
internal fun LazyItemScope.ErrorTextItem(
        text: String,
) {
    // The 8dp padding applies to all four sides and separates the message from neighboring rows.
    Text(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            text = text,
            color = MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center,
    )
}
