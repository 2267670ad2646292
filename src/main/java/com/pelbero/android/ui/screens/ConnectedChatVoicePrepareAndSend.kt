/*
 * Turns an already recorded voice file and its duration into audio media, then passes it to
 * onSendMedia with the replied-to message id, or null when there is no reply.
 */
package com.pelbero.android.ui.screens

import androidx.compose.runtime.MutableState
import com.pelbero.android.media.MediaPreparer
import com.pelbero.android.media.PreparedMedia
import com.pelbero.android.network.MessageDto
import java.io.File

@Suppress("LongParameterList")
internal suspend fun prepareAndSendVoice(
    voice: Pair<File, Int>,
    onSendMedia: (PreparedMedia, String?, () -> Unit) -> Unit,
    replyTo: MutableState<MessageDto?>,
    selectedVoice: MutableState<Pair<File, Int>?>,
    voicePreparationError: MutableState<String?>,
    preparing: MutableState<Boolean>,
) {
    val (file, duration) = voice
    // Any exception from preparation is caught here and shown through voicePreparationError, with
    // a fixed fallback text when it has no message.
    runCatching { MediaPreparer.audio(file, duration) }
        .onSuccess { media ->
            val replyToId = replyTo.value?.id
            // This completion callback deletes the local recording and clears the selected voice
            // and reply, but only once onSendMedia invokes it.
            onSendMedia(media, replyToId) {
                file.delete()
                selectedVoice.value = null
                replyTo.value = null
            }
        }
        .onFailure {
            voicePreparationError.value = it.message ?: "Couldn’t prepare the recording."
        }
    // Cleared after both successful and failed preparation.
    preparing.value = false
}
