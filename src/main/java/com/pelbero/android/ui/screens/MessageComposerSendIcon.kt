/*
 * Draws a send arrow whose tint shows whether the given text has any non-whitespace content.
 */
package com.pelbero.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun MessageComposerSendIcon(value: String) {
    // Text made only of spaces counts as blank and gets the muted onSurfaceVariant tint.
    Icon(imageVector = Icons.AutoMirrored.Rounded.Send, contentDescription = "Send", tint = if (value.isNotBlank()) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant)
}
