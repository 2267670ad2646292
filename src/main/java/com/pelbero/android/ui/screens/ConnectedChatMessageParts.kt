/*
 * Builds the pieces of one chat message row and the small handlers the chat screen wires into
 * them. MessageItem draws a row through ConnectedChatItemContent. ReplyableMessageContent builds a
 * content lambda of the kind ReplyableMessage takes and passes the quote-jump callback on to
 * MessageItemContent. The screen's MutableState holders and the transfer-state map are passed down
 * unchanged, so every row reads and writes the same selection, reply target, playback and error
 * state. The other functions run or return handlers: the swipe-to-reply gesture, the quick
 * reaction bar, the call-permission gate, and the voice and transfer-status updates, which set
 * state before they launch work.
 */
package com.pelbero.android.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.pelbero.android.media.PreparedMedia
import com.pelbero.android.network.MessageDto
import com.pelbero.android.network.ReactionDetailsDto
import com.pelbero.android.ui.components.AudioPlaybackController
import com.pelbero.android.ui.components.AudioPlaybackState
import com.pelbero.android.ui.state.ChatUiState
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** The message row at [index] of the list: ConnectedChatItemContent over the state's messages. */
@Suppress("LongParameterList", "UNUSED_PARAMETER")
@Composable
internal fun LazyItemScope.MessageItem(
    index: Int,
    message: MessageDto,
    state: ChatUiState,
    currentUserId: String,
    onReact: (String, String) -> Unit,
    name: String,
    token: String,
    player: AudioPlaybackController,
    scope: CoroutineScope,
    listState: LazyListState,
    onReactionDetails: (String, (ReactionDetailsDto) -> Unit) -> Unit,
    onRetryMessage: (String) -> Unit,
    context: Context,
    authenticatedHttpClient: OkHttpClient,
    actionMessage: MutableState<MessageDto?>,
    reactionBarBounds: MutableState<Rect?>,
    emojiPickerMessage: MutableState<MessageDto?>,
    playbackState: MutableState<AudioPlaybackState?>,
    replyTo: MutableState<MessageDto?>,
    transferStates: SnapshotStateMap<String, String>,
    reactionDetails: MutableState<ReactionDetailsDto?>,
    attachmentError: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
) {
    // ConnectedChatItemContent returns an item renderer over the whole message list, which is
    // invoked here with this LazyItemScope and index. The row drawn is therefore picked by index
    // from state.messages, and the renderer gets the same shared holders as every other row.
    ConnectedChatItemContent(
        state.messages, state, actionMessage, currentUserId, name, token, player, scope, listState,
        onReact, reactionBarBounds, emojiPickerMessage, playbackState, replyTo, onReactionDetails,
        onRetryMessage, context, authenticatedHttpClient, transferStates, reactionDetails,
        attachmentError, snackbarHostState,
    )(this, index)
}

/**
 * Two messages more than five minutes apart start a new cluster even from the same sender. An
 * unreadable time counts as no gap.
 */
internal fun meaningfulMessageGap(next: String, current: String): Boolean = runCatching {
    // The difference is made absolute, so the order of the two timestamps does not matter.
    // Instant.parse needs ISO-8601 instants, and any parse failure ends in getOrDefault(false).
    // Example: times 5 min 1 s apart give true, and times exactly 5 min apart give false, because
    // the test is strictly greater.
    Duration.between(Instant.parse(next), Instant.parse(current)).abs() > Duration.ofMinutes(5)
}.getOrDefault(false)

/**
 * These are drawn left to right in this order. Each is compared by string equality with
 * message.myReaction to mark the one already chosen.
 */
private val quickReactions = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** The quick reactions over a selected message, and a button for the full emoji picker. */
@Composable
internal fun MessageReactionBar(
    message: MessageDto,
    modifier: Modifier = Modifier,
    onEmojiSelected: (String) -> Unit,
    onOpenEmojiPicker: () -> Unit,
) {
    // A rounded, raised surface, so the bar floats above the list. Where it sits comes only from
    // the caller's modifier.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        tonalElevation = 3.dp,
        shadowElevation = 3.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            quickReactions.forEach { emoji ->
                // Choosing the emoji already chosen removes it (ChatViewModel.react).
                val chosen = message.myReaction == emoji
                // Each button is a 44 dp square with no inner padding, so the emoji fills it. The
                // semantics label tells screen readers whether a tap adds the reaction or removes
                // it.
                TextButton(
                    onClick = { onEmojiSelected(emoji) },
                    modifier = Modifier
                        .size(44.dp)
                        .semantics { contentDescription = if (chosen) "Remove reaction $emoji" else "React with $emoji" },
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // Drawing the chosen emoji larger, 26 sp against 22 sp, is the only visual
                    // mark of the current reaction.
                    Text(emoji, fontSize = if (chosen) 26.sp else 22.sp)
                }
            }
            // Opening the full picker is left to the caller, because this bar holds no state of
            // its own.
            IconButton(onClick = onOpenEmojiPicker, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Rounded.Add, "More reactions")
            }
        }
    }
}

/**
 * A message that replies when dragged to the end by more than 64 dp; [content] gets the
 * quote-click handler.
 */
@Composable
internal fun ReplyableMessage(
    message: MessageDto,
    onReply: () -> Unit,
    onQuoteClick: (String) -> Unit,
    content: @Composable ((String) -> Unit) -> Unit,
) {
    // The row's horizontal offset in pixels. It is remembered so it survives the recompositions a
    // drag causes.
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The gesture block below restarts only when message.id or replyable change. It therefore
    // reads the newest onReply through this state rather than the one captured when the block
    // started.
    val currentOnReply by rememberUpdatedState(onReply)
    // Converted with the current density. At 2.75 px per dp, 64 dp is 176 px, and the drag clamps
    // at 264 px.
    val threshold = with(LocalDensity.current) { 64.dp.toPx() }
    // Deleted and unsent messages cannot be replied to.
    val replyable = message.deletedAt == null && message.localState == null
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(message.id, replyable) {
                // The block is keyed on replyable, so a message that becomes deleted or unsent
                // restarts it and stops taking drags.
                if (!replyable) return@pointerInput
                // A drag released at or past the threshold fires the reply. Either way the row
                // springs back to 0, and a cancelled drag only springs back.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (offset.value >= threshold) currentOnReply()
                        scope.launch { offset.animateTo(0f) }
                    },
                    onDragCancel = { scope.launch { offset.animateTo(0f) } },
                ) { change, amount ->
                    change.consume()
                    // The offset is clamped between 0 and 1.5 times the threshold, so the row
                    // never moves toward the start and cannot be pulled far past the trigger. Each
                    // change is consumed, so other pointer handlers see it as already used.
                    scope.launch { offset.snapTo((offset.value + amount).coerceIn(0f, threshold * 1.5f)) }
                }
            },
    ) {
        // The reply icon is drawn only while the row is pulled. It sits at the start edge, behind
        // the shifted content.
        if (offset.value > 0f) {
            // The icon fades in with the drag because alpha is offset / threshold. For example, 88
            // px of a 176 px threshold gives 0.5, and past the trigger the icon stays fully
            // opaque.
            Icon(
                Icons.AutoMirrored.Rounded.Reply,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .alpha((offset.value / threshold).coerceIn(0f, 1f)),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // The lambda form reads the offset at placement, rounded to whole pixels.
        Box(Modifier.offset { IntOffset(offset.value.roundToInt(), 0) }) {
            // content gets onQuoteClick unchanged; this wrapper adds only the gesture and the
            // icon.
            content(onQuoteClick)
        }
    }
}

/** The body of a replyable message: MessageItemContent, handed the quote-jump callback. */
@Suppress("LongParameterList")
internal fun ReplyableMessageContent(
    message: MessageDto,
    currentUserId: String,
    name: String,
    token: String,
    player: AudioPlaybackController,
    onReactionDetails: (String, (ReactionDetailsDto) -> Unit) -> Unit,
    isLastInCluster: Boolean,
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
): @Composable ((String) -> Unit) -> Unit = { onJump ->
    // The list is drawn newest first from the bottom, so the last of a cluster in list order is
    // the one that starts its group on screen.
    MessageItemContent(
        message, currentUserId, name, token, player, onReactionDetails, isLastInCluster,
        onRetryMessage, scope, context, authenticatedHttpClient, transferStates, playbackState,
        reactionDetails, actionMessage, attachmentError, snackbarHostState, onJump,
    )
}

/**
 * The call button's handler: calls at once when the microphone is granted, otherwise asks for it
 * and leaves the call to the permission result.
 */
internal fun ConnectedChatCallPermission(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    context: Context,
    currentOnCall: State<() -> Unit>,
    callPermissionRequested: MutableState<Boolean>,
    callPermissionRationale: MutableState<String?>,
): () -> Unit = {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        // With the microphone already granted, the call starts at once through the newest onCall,
        // and no request is made.
        currentOnCall.value()
    } else {
        // Marks that a call is waiting, so the launcher's result starts it once the microphone is
        // granted.
        callPermissionRequested.value = true
        // Any earlier rationale text is cleared before the new request.
        callPermissionRationale.value = null
        launcher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
    }
}

/** Posts an attachment's transfer status on the main thread, where the map is read. */
internal fun setTransferState(
    scope: CoroutineScope,
    transferStates: SnapshotStateMap<String, String>,
    id: String,
    status: String,
) {
    // The write is launched rather than made directly, so callers running on other dispatchers can
    // report a status. The write takes effect when the main thread runs the queued coroutine.
    scope.launch(Dispatchers.Main) { transferStates[id] = status }
}

/** Sends a recorded clip: the composer stays disabled while prepareAndSendVoice runs. */
@Suppress("LongParameterList")
internal fun handleVoiceSendResult(
    scope: CoroutineScope,
    selectedVoice: MutableState<Pair<File, Int>?>,
    voicePreparationError: MutableState<String?>,
    onSendMedia: (PreparedMedia, String?, () -> Unit) -> Unit,
    replyTo: MutableState<MessageDto?>,
    preparing: MutableState<Boolean>,
    voice: Pair<File, Int>,
) {
    // Set before the coroutine starts, so the composer is disabled from this frame on and not only
    // once preparation begins.
    preparing.value = true
    // Clears a previous failure, so an old error is not shown against this attempt.
    voicePreparationError.value = null
    // preparing, the error holder, the reply target and selectedVoice are handed on, and
    // prepareAndSendVoice sets how each one ends.
    scope.launch { prepareAndSendVoice(voice, onSendMedia, replyTo, selectedVoice, voicePreparationError, preparing) }
}
