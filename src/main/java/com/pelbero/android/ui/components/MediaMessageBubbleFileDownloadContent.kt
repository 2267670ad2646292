/*
 * Picks the file download button's content from one flag: a small spinner while a download runs,
 * and a static download icon otherwise.
 */
package com.pelbero.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Icon of the file download button: a spinner while the download runs. */
@Composable
internal fun MediaMessageBubbleFileDownloadContent(
    downloadInProgress: Boolean
) {
    // No progress value is passed, so the spinner is indeterminate and keeps spinning until the
    // flag turns false.
    if (downloadInProgress) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp
        )
    } else {
        Icon(Icons.Rounded.Download, "Download file")
    }
}
