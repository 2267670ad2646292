/*
 * Draws an image attachment in a clipped box that opens fullscreen on tap and calls the actions
 * callback on long press. The image fills the box. A download button and a metadata badge sit over
 * it in opposite corners. The shared fullscreen flag is only ever set to true here, and the busy
 * flag disables the button and swaps its icon for a spinner.
 */
package com.pelbero.android.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelbero.android.network.MessageDto

/** Image attachment with a download button in the top end corner and the metadata in the bottom end corner. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MediaMessageBubbleImageContent(
    shape: RoundedCornerShape,
    onActions: () -> Unit,
    fullscreen: MutableState<Boolean>,
    message: MessageDto,
    token: String,
    downloadInProgress: Boolean,
    onDownload: (MessageDto) -> Unit,
    isMine: Boolean
) {
    // Clipping comes before combinedClickable, so the touch ripple stays inside the rounded shape.
    // A tap only sets fullscreen to true, so the flag must be cleared wherever it is read.
    Box(
        modifier = Modifier
            .clip(shape)
            .combinedClickable(
                onLongClick = onActions,
                onClick = { fullscreen.value = true }
            )
    ) {
        // Box draws its children in order, so the image goes first and the button and badge are
        // drawn on top of it.
        AuthenticatedImage(message.id, token, Modifier.fillMaxSize())
        // The button is disabled while a download runs, so repeated taps cannot call onDownload
        // again until downloadInProgress turns false.
        IconButton(
            onClick = { onDownload(message) },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(3.dp)
                .size(46.dp)
                .semantics {
                    // This label follows the busy flag, so accessibility services hear "Saving
                    // image" during a download and "Download image" otherwise.
                    contentDescription = if (downloadInProgress) "Saving image" else "Download image"
                },
            enabled = !downloadInProgress
        ) {
            if (downloadInProgress) {
                // The spinner and the icon are both white so they stay visible against the image
                // behind them.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(Icons.Rounded.Download, "Download image", tint = Color.White)
            }
        }
        // A black backing at 0.58 alpha gives the white metadata text contrast over light areas of
        // the image.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(3.dp),
            shape = RoundedCornerShape(9.dp),
            color = Color.Black.copy(alpha = 0.58f)
        ) {
            MessageMetadata(message, isMine, Modifier.padding(5.dp, 2.dp), Color.White)
        }
    }
}
