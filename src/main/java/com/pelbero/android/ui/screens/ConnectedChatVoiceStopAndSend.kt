/*
 * Stops the voice recorder and sends the result through the same prepare-and-send steps as
 * prepareAndSendVoice. Finalization and preparation errors are reported separately in
 * voicePreparationError, and preparing is cleared at the end.
 */
package com.pelbero.android.ui.screens

import androidx.compose.runtime.MutableState
import com.pelbero.android.media.MediaPreparer
import com.pelbero.android.media.PreparedMedia
import com.pelbero.android.media.VoiceRecorder
import com.pelbero.android.network.MessageDto
import java.io.File

@Suppress("LongParameterList")
internal suspend fun stopRecordingAndSend(
    recorder: VoiceRecorder,
    onSendMedia: (PreparedMedia, String?, () -> Unit) -> Unit,
    replyTo: MutableState<MessageDto?>,
    selectedVoice: MutableState<Pair<File, Int>?>,
    voicePreparationError: MutableState<String?>,
    preparing: MutableState<Boolean>,
) {
    val stopped = runCatching {
        // checkNotNull turns a null result from stop into an exception, so a null return and a
        // thrown error both make stopped a failure.
        checkNotNull(recorder.stop()) { "Recorder finalization failed" }
    }
    // Runs only when stop succeeded, destructuring the returned file and duration.
    stopped.getOrNull()?.let { (file, duration) ->
        runCatching { MediaPreparer.audio(file, duration) }
            .onSuccess { media ->
                val replyToId = replyTo.value?.id
                onSendMedia(media, replyToId) {
                    file.delete()
                    selectedVoice.value = null
                    replyTo.value = null
                }
            }
            .onFailure {
                voicePreparationError.value = it.message ?: "Couldn’t prepare the recording."
            }
    }
    // At most one message is set: preparation runs only after a successful stop, so this never
    // overwrites a preparation error.
    if (stopped.isFailure) {
        voicePreparationError.value = "Couldn’t finalize the recording."
    }
    preparing.value = false
}
