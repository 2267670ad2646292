/*
 * Builds the chat input row and picks one of four layouts from the caller's flags, checked in a
 * fixed order: blocked, recording, a finished voice clip, then plain text entry. The composer
 * holds no state of its own. The draft text, recording time and selected clip all come from the
 * caller, and every button only reports back through a callback. ReplyComposerPreview draws the
 * quoted-message strip that sits above this row.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelbero.android.R
import com.pelbero.android.network.MessageDto
import com.pelbero.android.ui.components.formatDuration
import com.pelbero.android.ui.components.replyPreviewText
import com.pelbero.android.ui.sanitizeComposerEdit
import java.io.File

/**
 * The message composer: text with attach, record and send; while recording, stop and cancel; with
 * a finished clip, send and discard. A blocked chat shows a notice instead.
 */
@Suppress("LongParameterList")
@Composable
internal fun ConnectedComposer(
    draft: String,
    onDraftChange: (String) -> Unit,
    sending: Boolean,
    blocked: Boolean,
    recording: Boolean,
    recordingSeconds: Int,
    selectedVoice: Pair<File, Int>?,
    onAttach: () -> Unit,
    onVoice: () -> Unit,
    onCancelVoice: () -> Unit,
    onDiscardVoice: (Pair<File, Int>) -> Unit,
    onSendVoice: (Pair<File, Int>) -> Unit,
    onInputBlur: () -> Unit,
    onSend: () -> Unit,
) {
    Surface(tonalElevation = 2.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The branches are exclusive and their order sets priority. For example, blocked=true
            // with recording=true shows only the notice, and an active recording hides any
            // finished clip.
            when {
                // The notice takes the whole row through weight, so no buttons are offered while
                // blocked.
                blocked -> Text(
                    "You blocked this contact. Unblock them to send messages.",
                    modifier = Modifier
                        .weight(1f)
                        .padding(12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                recording -> {
                    // Cancel stays enabled while sending, unlike the other buttons in this row.
                    IconButton(onClick = onCancelVoice) { Icon(Icons.Rounded.Delete, "Cancel recording") }
                    // A 10 dp dot in the theme's error color marks a live recording.
                    Box(
                        Modifier
                            .size(10.dp)
                            .background(MaterialTheme.colorScheme.error, CircleShape),
                    )
                    // The seconds count is multiplied by 1000 before formatDuration, while the
                    // clip length below is passed unscaled. For example, 75 seconds becomes 75000.
                    Text(
                        "Recording ${formatDuration(recordingSeconds * 1000)}",
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 8.dp),
                    )
                    // The same onVoice callback that starts recording from the text layout stops
                    // it here, so the caller must decide which action to take from its own
                    // recording flag.
                    FilledIconButton(onClick = onVoice, enabled = !sending) { Icon(Icons.Rounded.Stop, "Stop recording") }
                }
                // The file and length pair is handed back whole to the discard and send callbacks,
                // so the caller receives exactly the clip shown.
                selectedVoice != null -> {
                    IconButton(onClick = { onDiscardVoice(selectedVoice) }, enabled = !sending) {
                        Icon(Icons.Rounded.Delete, "Discard voice message")
                    }
                    Text(
                        "Voice message ${formatDuration(selectedVoice.second)}",
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 8.dp),
                    )
                    FilledIconButton(onClick = { onSendVoice(selectedVoice) }, enabled = !sending) {
                        Icon(Icons.AutoMirrored.Rounded.Send, "Send voice message")
                    }
                }
                else -> {
                    IconButton(onClick = onAttach, enabled = !sending) { Icon(Icons.Rounded.AttachFile, "Attach") }
                    // The field is controlled: it always shows draft, so an edit appears only once
                    // the caller stores the sanitized value. onInputBlur fires on every focus
                    // event that reports unfocused, not only when focus is lost.
                    OutlinedTextField(
                        value = draft,
                        // Pasted text loses markup and invisible characters; typing is untouched.
                        onValueChange = { onDraftChange(sanitizeComposerEdit(draft, it)) },
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged { if (!it.isFocused) onInputBlur() },
                        placeholder = { Text("Message") },
                        maxLines = 5,
                        shape = RoundedCornerShape(24.dp),
                    )
                    // The mic button exists only in this branch, so recording can start only from
                    // plain text entry.
                    IconButton(onClick = onVoice, enabled = !sending) {
                        Icon(painterResource(R.drawable.ic_mic), "Record voice message")
                    }
                    // Send requires a draft that is not blank, so whitespace alone keeps it
                    // disabled. Its disabled fill is replaced with surfaceVariant.
                    FilledIconButton(
                        onClick = onSend,
                        enabled = draft.isNotBlank() && !sending,
                        colors = IconButtonDefaults.filledIconButtonColors(
                            disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        ),
                    ) {
                        // The send button's icon is drawn by MessageComposerSendIcon from the
                        // current draft.
                        MessageComposerSendIcon(draft)
                    }
                }
            }
        }
    }
}

/** The message being replied to, above the composer, with a button to drop the reply. */
@Composable
internal fun ReplyComposerPreview(
    message: MessageDto,
    currentUserId: String?,
    name: String?,
    onCancel: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 4.dp, top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 3 dp by 36 dp bar in the primary color marks the quoted message.
        Box(
            Modifier
                .width(3.dp)
                .height(36.dp)
                .background(MaterialTheme.colorScheme.primary),
        )
        // weight(1f) gives the two text lines all the width left after the bar and the close
        // button.
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
        ) {
            // A message whose senderId equals currentUserId reads "Replying to yourself".
            // Otherwise the label uses the given name, or the word "message" when name is null.
            Text(
                if (message.senderId == currentUserId) "Replying to yourself" else "Replying to ${name ?: "message"}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            // replyPreviewText builds the line from the message's kind, text and deletedAt, and
            // longer results are cut to one line with an ellipsis.
            Text(
                replyPreviewText(message.kind, message.text, message.deletedAt),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // This only calls onCancel; removing the strip is left to the caller.
        IconButton(onClick = onCancel) { Icon(Icons.Rounded.Close, "Cancel reply") }
    }
}
