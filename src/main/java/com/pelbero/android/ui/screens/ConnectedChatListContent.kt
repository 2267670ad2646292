/*
 * Renders the chat message list as a reversed lazy column, with a floating jump-to-latest button
 * drawn over it. The constructor takes the chat state, callbacks, network and playback helpers,
 * and several shared mutable holders. For each message, buildChatItems passes almost all of these
 * to MessageItem. It then adds a load-older row when a next cursor exists and an error row when
 * the state carries an error. The holders belong to whoever built this object, so a change either
 * side makes to them is seen by the other.
 */
package com.pelbero.android.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import com.pelbero.android.network.MessageDto
import com.pelbero.android.network.ReactionDetailsDto
import com.pelbero.android.ui.components.AudioPlaybackController
import com.pelbero.android.ui.components.AudioPlaybackState
import com.pelbero.android.ui.state.ChatUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

internal class ConnectedChatListContent(
    private val listState: LazyListState,
    private val state: ChatUiState,
    private val currentUserId: String,
    private val onReact: (String, String) -> Unit,
    private val name: String,
    private val token: String,
    private val player: AudioPlaybackController,
    private val scope: CoroutineScope,
    private val onReactionDetails: (String, (ReactionDetailsDto) -> Unit) -> Unit,
    private val onRetryMessage: (String) -> Unit,
    private val context: Context,
    private val authenticatedHttpClient: OkHttpClient,
    private val onLoadMore: () -> Unit,
    private val actionMessage: MutableState<MessageDto?>,
    private val reactionBarBounds: MutableState<Rect?>,
    private val emojiPickerMessage: MutableState<MessageDto?>,
    private val playbackState: MutableState<AudioPlaybackState?>,
    private val replyTo: MutableState<MessageDto?>,
    private val transferStates: SnapshotStateMap<String, String>,
    private val reactionDetails: MutableState<ReactionDetailsDto?>,
    private val attachmentError: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState,
    private val showNewMessageButton: MutableState<Boolean>,
) {
    @Composable
    fun BoxScope.Render() {
        // With reverseLayout the first item sits at the bottom and later items stack upward. The
        // item lambda is remembered against the state and the plain arguments, so a new state
        // object or a new callback gives a fresh lambda and the list re-reads its messages. The
        // mutable holders are not keys, because the same holder objects are reused while only
        // their values change.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
            state = listState,
            contentPadding = PaddingValues(vertical = 6.dp),
            reverseLayout = true,
            verticalArrangement = Arrangement.spacedBy(5.dp),
            content = remember<LazyListScope.() -> Unit>(state, currentUserId, onReact, name, token, player, scope, listState, onReactionDetails, onRetryMessage, context, authenticatedHttpClient, onLoadMore) { { buildChatItems() } },
        )
        // The button appears only while this flag is true; nothing here sets it.
        if (showNewMessageButton.value) {
            // The scroll runs in a coroutine launched on scope, so the click handler returns at
            // once; the lambda is rebuilt only when scope or listState changes.
            val onClick: () -> Unit = remember(scope, listState) { { scope.launch { scrollToLatestMessage(listState) } } }
            FloatingActionButton(
                onClick = onClick,
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp).size(44.dp),
                shape = CircleShape,
                content = { Icon(Icons.Default.KeyboardArrowDown, "Jump to latest") },
            )
        }
    }

    private fun LazyListScope.buildChatItems() {
        val messages = state.messages
        // Message ids serve as item keys, so a row keeps its state when new messages shift
        // indices; Compose throws if two messages share an id.
        itemsIndexed(
            items = messages,
            key = { _, message -> message.id },
        ) { index, message ->
            MessageItem(
                index, message, state, currentUserId, onReact, name, token, player, scope, listState,
                onReactionDetails, onRetryMessage, context, authenticatedHttpClient, actionMessage, reactionBarBounds,
                emojiPickerMessage, playbackState, replyTo, transferStates, reactionDetails, attachmentError, snackbarHostState,
            )
        }
        // Since the layout is reversed, this row is drawn above the last message, and only while a
        // next cursor exists.
        if (state.nextCursor != null) item { LoadOlderItem(onLoadMore, state) }
        // Added last, the error row appears at the very top, above the load-older row.
        state.error?.let { error -> item { ErrorTextItem(error) } }
    }
}
