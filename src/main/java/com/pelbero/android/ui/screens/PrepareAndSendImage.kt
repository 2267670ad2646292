/*
 * Prepares a picked or captured image and passes it, with the reply target's id, to the send
 * callback. A completion lambda resets the draft state, and preparation failures show as an
 * attachment error.
 */
package com.pelbero.android.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelbero.android.media.MediaPreparer
import com.pelbero.android.media.PreparedMedia
import com.pelbero.android.network.MessageDto
import java.io.File

suspend fun prepareAndSendImage(context: Context, uri: Uri, selectedImageMirror: MutableState<Boolean>, onSendMedia: (PreparedMedia, String?, () -> Unit) -> Unit, replyTo: MutableState<MessageDto?>, 
    capturedImageFile: MutableState<File?>, 
    selectedImage: MutableState<Uri?>, 
    attachmentError: MutableState<String?>, 
    preparing: MutableState<Boolean>) {
    // Exceptions from preparation are caught and reported instead of thrown.
    runCatching { 
        MediaPreparer.image(context, uri, selectedImageMirror.value) 
    }.onSuccess { prepared ->
        onSendMedia(prepared, replyTo.value?.id) {
            // Runs only if the send callback calls it; it removes the captured file and clears the
            // draft.
            capturedImageFile.value?.delete()
            capturedImageFile.value = null
            selectedImage.value = null
            selectedImageMirror.value = false
            replyTo.value = null
        }
    }.onFailure { error ->
        attachmentError.value = error.message ?: "Couldn’t prepare the image."
    }
    // Cleared after either outcome, without waiting for that completion lambda.
    preparing.value = false
}
