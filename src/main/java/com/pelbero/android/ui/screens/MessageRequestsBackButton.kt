/*
 * Provides a back arrow icon button that runs the given callback when tapped.
 */
package com.pelbero.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun MessageRequestsBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The auto-mirrored arrow flips in right-to-left layouts.
        androidx.compose.material3.Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
    }
}
