/*
 * Wraps a Material 3 Button as a full-width, 52 dp tall action with 16 dp rounded corners and one
 * line of text; the click handler and enabled flag pass straight through to Button.
 */
package com.pelbero.android.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The full-width main action of a screen; its label doubles as the progress text while loading. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
    ) {
        // The label is plain Text, so it takes the button's default content color and style.
        Text(text)
    }
}
