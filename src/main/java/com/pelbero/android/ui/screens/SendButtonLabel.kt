/*
 * Shows "Preparing…" on the send button while an image is being prepared, otherwise "Send".
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SendButtonLabel(preparing: MutableState<Boolean>) {
    Text(if (preparing.value) "Preparing…" else "Send")
}
