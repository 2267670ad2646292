/*
 * Downloads a message's attachment to device storage, sending progress statuses through
 * setTransferState keyed by message id and announcing the result in a snackbar.
 */
package com.pelbero.android.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.pelbero.android.media.AttachmentOpener
import com.pelbero.android.network.MessageDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

internal suspend fun saveAttachment(
    context: Context,
    client: OkHttpClient,
    dto: MessageDto,
    scope: CoroutineScope,
    transferStates: SnapshotStateMap<String, String>,
    snackbarHostState: SnackbarHostState,
) {
    // runCatching turns any thrown exception, cancellation included, into a failure instead of
    // propagating it.
    val result = runCatching {
        // A missing name or type defaults to a JPEG image; only IMAGE messages are saved publicly.
        AttachmentOpener.downloadAndSave(
            context = context,
            client = client,
            fileId = dto.id,
            fileName = dto.fileName ?: "image.jpg",
            mimeType = dto.fileMime ?: "image/jpeg",
            savePublicly = dto.kind == "IMAGE",
        ) { status -> setTransferState(scope, transferStates, dto.id, status) }
    }
    if (result.isFailure) {
        setTransferState(scope, transferStates, dto.id, "Failed — tap to retry")
        scope.launch { snackbarHostState.showSnackbar("Couldn’t save — tap to retry") }
    } else {
        // Snackbars launch in the given scope, so this function returns without waiting for them
        // to be dismissed.
        scope.launch {
            snackbarHostState.showSnackbar(
                if (dto.kind == "IMAGE") "Saved to Gallery" else "Saved to Downloads",
            )
        }
    }
}
