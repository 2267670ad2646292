/*
 * Builds the callbacks for one chat message row and passes them, with the message and its download
 * status, to MediaMessageBubble. Each callback is remembered against keys, so recompositions reuse
 * it until a key changes. The shared transferStates map, keyed by message id, both blocks
 * duplicate downloads and drives the downloading indicator.
 */
package com.pelbero.android.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbero.android.network.MessageDto
import com.pelbero.android.network.ReactionDetailsDto
import com.pelbero.android.ui.components.AudioPlaybackController
import com.pelbero.android.ui.components.AudioPlaybackState
import com.pelbero.android.ui.components.MediaMessageBubble
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * State holders such as reactionDetails, actionMessage and attachmentError come from the caller
 * and are handed to the actions built here, so this row does not own that state.
 */
@Composable
internal fun MessageItemContent(
    message: MessageDto,
    currentUserId: String?,
    name: String,
    token: String,
    player: AudioPlaybackController,
    onReactionDetails: (String, (ReactionDetailsDto) -> Unit) -> Unit,
    startsGroup: Boolean,
    onRetryMessage: (String) -> Unit,
    scope: CoroutineScope,
    context: Context,
    authenticatedHttpClient: OkHttpClient,
    transferStates: SnapshotStateMap<String, String>,
    playbackState: MutableState<AudioPlaybackState?>,
    reactionDetails: MutableState<ReactionDetailsDto?>,
    actionMessage: MutableState<MessageDto?>,
    attachmentError: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    onJump: (String) -> Unit,
) {
    // When currentUserId is null, the message counts as mine only if senderId is also null.
    val mine = message.senderId == currentUserId
    // Reading the value during composition makes this row recompose whenever playback state
    // changes.
    val activePlayback = playbackState.value
    // Rebuilt only when onReactionDetails or the message changes, with message compared by
    // equality.
    val onReactionClick = remember(onReactionDetails, message) { ReactionDetailsAction(onReactionDetails, message, reactionDetails) }
    val onActionMessage = remember(message) { SelectActionMessageAction(message, actionMessage) }
    val onRetry = remember(message, onRetryMessage) { RetryMessageAction(message, onRetryMessage) }
    val onOpenAttachment = remember(scope, context, authenticatedHttpClient) { OpenAttachmentAction(transferStates, scope, context, authenticatedHttpClient, attachmentError) }
    // A download already in progress for this message is not started again
    val onDownload = remember(scope, context, authenticatedHttpClient) { { downloadMessage: MessageDto -> if (transferStates[downloadMessage.id] != "Downloading…") scope.launch { saveAttachment(context, authenticatedHttpClient, downloadMessage, scope, transferStates, snackbarHostState) } } }
    // The last argument is true only while this message's entry equals the same "Downloading…"
    // marker that the onDownload guard checks.
    MediaMessageBubble(message, mine, currentUserId, name, token, player, activePlayback, onJump, onReactionClick, startsGroup, onActionMessage, onRetry, onOpenAttachment, onDownload, transferStates[message.id] == "Downloading…")
}
