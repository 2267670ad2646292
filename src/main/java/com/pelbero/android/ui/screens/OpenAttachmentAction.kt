/*
 * Handles a tap on a file message by downloading and opening its attachment in a background
 * coroutine. transferStates maps a message id to its current status text and is shared with
 * whatever displays it. The guard reads it to drop repeat taps, and status updates from the
 * opener's callback flow back into it through setTransferState. A failure marks the file as
 * retryable and also puts a message in attachmentError for the screen to show.
 */
package com.pelbero.android.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.pelbero.android.media.AttachmentOpener
import com.pelbero.android.network.MessageDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

internal class OpenAttachmentAction(
    private val transferStates: SnapshotStateMap<String, String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val authenticatedHttpClient: OkHttpClient,
    private val attachmentError: MutableState<String?>,
) : (MessageDto) -> Unit {
    override fun invoke(file: MessageDto) {
        // Ignore taps while this attachment is already being fetched or opened.
        if (transferStates[file.id] != "Downloading…" && transferStates[file.id] != "Opening…") {
            // The guard matches exact status strings. Any other value, including a missing entry
            // or the failure text, lets a tap start a new fetch.
            scope.launch {
                // Any download or open failure is caught here, so it never escapes the launched
                // coroutine.
                runCatching {
                    // A missing name or MIME type falls back to generic defaults.
                    AttachmentOpener.downloadAndOpen(
                        context = context,
                        client = authenticatedHttpClient,
                        fileId = file.id,
                        fileName = file.fileName ?: "attachment",
                        mimeType = file.fileMime ?: "application/octet-stream",
                    ) { status -> setTransferState(scope, transferStates, file.id, status) }
                }.onFailure {
                    // Overwrites the last progress status, so the guard above lets the next tap
                    // try again.
                    setTransferState(scope, transferStates, file.id, "Failed — tap to retry")
                    // A throwable without a message falls back to this generic text.
                    attachmentError.value = it.message ?: "Couldn’t open attachment."
                }
            }
        }
    }
}
