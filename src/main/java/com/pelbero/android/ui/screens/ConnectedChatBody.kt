/*
 * Renders the lower part of a connected chat: the remote presence line, upload progress, reply
 * preview, composer and any voice error, stacked above the navigation bar and keyboard. All
 * composer state arrives as MutableState holders owned by the caller, which this body both reads
 * and writes. The voice button toggles between starting a recording, after a microphone permission
 * check, and stopping it into selectedVoice for review. The preparing flag spans each stop or send
 * so the composer stays busy meanwhile. Presence changes (TYPING, RECORDING_AUDIO, IDLE) are
 * reported through onPresence as typing, recording and blur events occur.
 */
package com.pelbero.android.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pelbero.android.media.PreparedMedia
import com.pelbero.android.media.VoiceRecorder
import com.pelbero.android.network.MessageDto
import com.pelbero.android.ui.state.ChatUiState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun ConnectedChatBody(
    state: ChatUiState,
    onPresence: (String) -> Unit,
    scope: CoroutineScope,
    recorder: VoiceRecorder,
    onSendMedia: (PreparedMedia, String?, () -> Unit) -> Unit,
    context: Context,
    onSend: (String, String?, () -> Unit) -> Unit,
    replyTo: MutableState<MessageDto?>,
    currentUserId: String?,
    name: String?,
    draft: MutableState<String>,
    preparing: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    recordingSeconds: MutableState<Int>,
    selectedVoice: MutableState<Pair<File, Int>?>,
    attachmentMenu: MutableState<Boolean>,
    voicePreparationError: MutableState<String?>,
    showMicrophoneRationale: MutableState<Boolean>
) {
    // The union pads each edge by the larger of the navigation bar and keyboard insets, so the
    // composer rises with the keyboard.
    Column(
        modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the exact value RECORDING_AUDIO picks the recording label; every other non-null
        // value shows "typing…".
        state.remotePresence?.let { presence ->
            Text(
                if (presence == "RECORDING_AUDIO") "Recording voice message…" else "typing…",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // While uploadProgress is non-null the composer is also treated as sending, so an upload
        // and a new send cannot overlap in the UI.
        state.uploadProgress?.let { progress ->
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Dismissing the preview clears replyTo, so the next text send carries no reply id.
        replyTo.value?.let { message ->
            ReplyComposerPreview(message, currentUserId, name) { replyTo.value = null }
        }
        // Sending is true if a text send, an upload or voice preparation is under way.
        ConnectedComposer(
            draft = draft.value,
            onDraftChange = {
                draft.value = it
                // Each edit restarts the typing window; the publisher falls back to idle by itself.
                if (it.isNotBlank()) onPresence("TYPING")
            },
            sending = state.sending || state.uploadProgress != null || preparing.value,
            blocked = state.blocked,
            recording = recording.value,
            recordingSeconds = recordingSeconds.value,
            selectedVoice = selectedVoice.value,
            onAttach = { attachmentMenu.value = true },
            onVoice = {
                if (recording.value && !preparing.value) {
                    // Flags change before the coroutine starts; lowering recording also ends the
                    // seconds loop in startRecording, which polls recording.value.
                    preparing.value = true
                    recording.value = false
                    onPresence("IDLE")
                    scope.launch {
                        // A null result from stop() becomes an IllegalStateException whose message
                        // is shown as the error; a non-null pair is kept in selectedVoice for
                        // review.
                        runCatching { checkNotNull(recorder.stop()) { "Couldn’t finalize the recording." } }
                            .onSuccess { selectedVoice.value = it }
                            .onFailure { voicePreparationError.value = it.message }
                        // Runs after either outcome, so the composer is never left busy.
                        preparing.value = false
                    }
                } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // The trailing lambda is handed to recorder.start as its maximum-length
                    // callback.
                    startRecording(recorder, onPresence, scope, selectedVoice, recording, recordingSeconds) {
                        // At the two-minute cap the clip is sent as it stands.
                        recording.value = false
                        // Raised before the launch so the composer shows as busy while the clip is
                        // stopped and sent.
                        preparing.value = true
                        onPresence("IDLE")
                        scope.launch {
                            stopRecordingAndSend(recorder, onSendMedia, replyTo, selectedVoice, voicePreparationError, preparing)
                        }
                    }
                } else {
                    // Without RECORD_AUDIO granted no recording starts; the caller is asked to
                    // show the rationale instead.
                    showMicrophoneRationale.value = true
                }
            },
            onCancelVoice = {
                recorder.cancel()
                recording.value = false
                onPresence("IDLE")
            },
            onDiscardVoice = { voice ->
                voice.first.delete(); selectedVoice.value = null; voicePreparationError.value = null
            },
            // Prepares the clip with MediaPreparer.audio and hands it to onSendMedia; a failure keeps
            // selectedVoice, so the same clip can be sent again or discarded.
            onSendVoice = remember(scope, onSendMedia) {
                // Rebuilt only when scope or onSendMedia changes; the other inputs are read
                // through their holders when the action runs.
                SendVoiceAction(scope, selectedVoice, voicePreparationError, onSendMedia, replyTo, preparing)
            },
            onInputBlur = { onPresence("IDLE") },
            onSend = {
                onSend(draft.value, replyTo.value?.id) { draft.value = ""; replyTo.value = null }
            }
        )
        // The message stays until the selected clip is discarded, which clears this error.
        voicePreparationError.value?.let { error ->
            Text(
                error,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** Starts a new voice recording and counts its seconds while it runs. */
private fun startRecording(
    recorder: VoiceRecorder,
    onPresence: (String) -> Unit,
    scope: CoroutineScope,
    selectedVoice: MutableState<Pair<File, Int>?>,
    recording: MutableState<Boolean>,
    recordingSeconds: MutableState<Int>,
    onMaximumReached: () -> Unit,
) {
    // Any clip still awaiting review is deselected as soon as a new recording is requested.
    selectedVoice.value = null
    scope.launch {
        // If start throws, the failure is dropped: recording stays false and no presence is sent.
        runCatching { recorder.start(onMaximumReached) }
            .onSuccess {
                recording.value = true
                recordingSeconds.value = 0
                onPresence("RECORDING_AUDIO")
                // Delay comes before each increment, so stopping at 3.5 s leaves the counter at 3
                // and the loop exits on its next check.
                while (recording.value) { delay(1_000); recordingSeconds.value += 1 }
            }
    }
}
