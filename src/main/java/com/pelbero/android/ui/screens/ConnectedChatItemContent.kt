/*
 * Renders one row of a lazy chat list for a given index. It picks the message, decides whether
 * that message ends a cluster, and tints the row when it is the message selected for actions. For
 * a selected message that is not deleted, it shows a reaction bar above the bubble. The bar's
 * handler objects write back into caller-owned MutableState holders such as the action message,
 * the reaction bar bounds and the emoji picker target. System messages are drawn directly as a
 * media bubble, while all others go through a reply-capable wrapper that also receives a content
 * object carrying the remaining shared state.
 */
package com.pelbero.android.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.pelbero.android.network.MessageDto
import com.pelbero.android.network.ReactionDetailsDto
import com.pelbero.android.ui.components.AudioPlaybackController
import com.pelbero.android.ui.components.AudioPlaybackState
import com.pelbero.android.ui.components.MediaMessageBubble
import com.pelbero.android.ui.state.ChatUiState
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/**
 * Holds no state of its own: every mutable value is a holder or map owned by the caller, so writes
 * made here are seen by the rest of the screen.
 */
internal class ConnectedChatItemContent(
    private val items: List<MessageDto>,
    private val state: ChatUiState,
    private val actionMessage: MutableState<MessageDto?>,
    private val currentUserId: String,
    private val name: String,
    private val token: String,
    private val player: AudioPlaybackController,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val onReact: (String, String) -> Unit,
    private val reactionBarBounds: MutableState<Rect?>,
    private val emojiPickerMessage: MutableState<MessageDto?>,
    private val playbackState: MutableState<AudioPlaybackState?>,
    private val replyTo: MutableState<MessageDto?>,
    private val onReactionDetails: (String, (ReactionDetailsDto) -> Unit) -> Unit,
    private val onRetryMessage: (String) -> Unit,
    private val context: Context,
    private val authenticatedHttpClient: OkHttpClient,
    private val transferStates: SnapshotStateMap<String, String>,
    private val reactionDetails: MutableState<ReactionDetailsDto?>,
    private val attachmentError: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState
) {
    // A plain composable member: a composable cannot override the non-composable Function2.invoke.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, because direct indexing throws otherwise.
        val message = items[index]
        // Taken from state.messages, not items. Past the end, getOrNull gives null, so the final
        // message always counts as last in its cluster.
        val nextMessage = state.messages.getOrNull(index + 1)
        // Consecutive non-system messages from the same sender without a
        // meaningful time gap are grouped into one cluster.
        val isLastInCluster = nextMessage == null ||
            nextMessage.kind == "SYSTEM" ||
            message.kind == "SYSTEM" ||
            nextMessage.senderId != message.senderId ||
            meaningfulMessageGap(nextMessage.createdAt, message.createdAt)

        // Comparing ids, not instances, keeps the selection after the list delivers a fresh copy
        // of the same message.
        val selected = actionMessage.value?.id == message.id
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
                // Top spacing only at cluster boundaries; clustered messages get none.
                .padding(top = if (isLastInCluster) 5.dp else 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Deleted messages stay highlighted when selected but get no reaction bar.
            if (selected && message.deletedAt == null) {
                // Own messages put the bar at the end edge and others at the start edge, matching
                // the bubble's side.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp),
                    contentAlignment = if (message.senderId == currentUserId) Alignment.CenterEnd else Alignment.CenterStart
                ) {
                    // Remembered without keys, so the updater is built once per item composition
                    // and keeps reporting the bar's position into reactionBarBounds.
                    val updateBounds = remember { ReactionBarBoundsUpdater(reactionBarBounds) }
                    val reactionModifier = Modifier.onGloballyPositioned(updateBounds)
                    // Rebuilt only when the callback or message changes. The holders it clears are
                    // captured from the composition that built it.
                    val onEmojiSelected = remember(onReact, message) {
                        ReactionSelectHandler(onReact, message, actionMessage, reactionBarBounds)
                    }
                    // Keyed on the message alone, so a new message value gets a fresh action that
                    // targets it for the emoji picker.
                    val onOpenEmojiPicker = remember(message) {
                        OpenEmojiPickerAction(message, actionMessage, reactionBarBounds, emojiPickerMessage)
                    }
                    MessageReactionBar(
                        message = message,
                        modifier = reactionModifier,
                        onEmojiSelected = onEmojiSelected,
                        onOpenEmojiPicker = onOpenEmojiPicker
                    )
                }
            }
            // System messages skip the reply wrapper, so they cannot be replied to or quoted from
            // this row. Reading playbackState.value here makes the row recompose when playback
            // changes.
            if (message.kind == "SYSTEM") {
                MediaMessageBubble(
                    message = message,
                    mine = message.senderId == currentUserId,
                    currentUserId = currentUserId,
                    name = name,
                    token = token,
                    player = player,
                    playbackState = playbackState.value
                )
            } else {
                // Keyed on the message so the reply action always writes the message currently
                // shown into replyTo.
                val reply = remember(message) { ReplyAction(message, replyTo) }
                // Keyed on the state, scope and list state it needs to find a quoted message and
                // scroll the list to it.
                val scrollToById = remember(state, scope, listState) {
                    ScrollToMessageAction(state, scope, listState)
                }
                // Unlike the system branch, the content gets the playbackState holder itself
                // rather than its current value, along with the other holders it may update.
                ReplyableMessage(
                    message = message,
                    onReply = reply,
                    onQuoteClick = scrollToById,
                    content = ReplyableMessageContent(
                        message = message,
                        currentUserId = currentUserId,
                        name = name,
                        token = token,
                        player = player,
                        onReactionDetails = onReactionDetails,
                        isLastInCluster = isLastInCluster,
                        onRetryMessage = onRetryMessage,
                        scope = scope,
                        context = context,
                        authenticatedHttpClient = authenticatedHttpClient,
                        transferStates = transferStates,
                        playbackState = playbackState,
                        reactionDetails = reactionDetails,
                        actionMessage = actionMessage,
                        attachmentError = attachmentError,
                        snackbarHostState = snackbarHostState
                    )
                )
            }
        }
    }
}
