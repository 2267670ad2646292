/*
 * Shows incoming message requests and lets the user accept or reject each one. On every
 * recomposition the screen maps each network DTO to a MessageRequest. It then picks one of four
 * bodies from the loading flag, the error and the list. Tapping a row stores that request in
 * remembered local state, which opens a dialog. Either dialog button clears that state before
 * calling onRespond, so the answer is left to the caller, and the list changes only when new state
 * arrives.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelbero.android.model.MessageRequest
import com.pelbero.android.model.User
import com.pelbero.android.network.MessageRequestDto
import com.pelbero.android.ui.components.EmptyState
import com.pelbero.android.ui.components.LoadingState
import com.pelbero.android.ui.components.PrimaryButton
import com.pelbero.android.ui.components.UserAvatar
import com.pelbero.android.ui.formatLocalShortTime
import com.pelbero.android.ui.state.RequestsUiState

/** Incoming message requests: tapping one asks whether to accept or reject it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectedRequestsScreen(
    state: RequestsUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRespond: (requestId: String, accept: Boolean) -> Unit,
) {
    // Rebuilt on each recomposition, and the rows and the dialog all use these mapped objects.
    val requests = state.items.map { it.toRequest() }
    // Holds the request under review as the captured object, not as an index. The dialog therefore
    // keeps showing it even if a refresh changes the list.
    var reviewing by remember { mutableStateOf<MessageRequest?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Message requests") },
                navigationIcon = { MessageRequestsBackButton(onBack) },
                actions = { TextButton(onClick = onRefresh, enabled = !state.loading) { Text("Refresh") } },
            )
        },
    ) { padding ->
        when {
            // Branch order matters. A refresh while rows exist falls through to the list, so the
            // old rows stay visible, and the spinner appears only when there is nothing to show.
            state.loading && requests.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                LoadingState("Loading requests")
            }

            // A load error with no rows replaces the screen with a retry button. When rows exist,
            // the same error is shown above the list instead.
            state.error != null && requests.isEmpty() -> Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                EmptyState(title = "Couldn’t load requests", subtitle = state.error)
                PrimaryButton(text = "Try again", onClick = onRefresh, modifier = Modifier.padding(24.dp))
            }

            // Reached only with an empty list, no loading and no error.
            requests.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                EmptyState(title = "No message requests", subtitle = "When someone new wants to message you, it shows up here.")
            }

            else -> LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // An error over a list that is still shown, e.g. a failed accept or reject.
                state.error?.let { error -> item { ErrorTextItem(error) } }
                // Rows are keyed by request id, so each row keeps its own state when the list
                // reorders. Ids must be unique, because LazyColumn throws on duplicate keys. Every
                // row gets the null content type.
                items(
                    count = requests.size,
                    key = MessageRequestKey({ it.id }, requests),
                    contentType = MessageRequestContentType(MessageRequestNullContentType, requests),
                ) { index ->
                    MessageRequestItemContent(requests, index, onOpen = { reviewing = requests[index] })
                }
            }
        }
    }
    // Tapping outside the dialog or pressing back clears the review without sending an answer.
    reviewing?.let { request ->
        AlertDialog(
            onDismissRequest = { reviewing = null },
            title = { Text(request.user.name) },
            text = { Text("@${request.user.chatId} wants to send you messages. Accept to start chatting.") },
            confirmButton = {
                TextButton(onClick = {
                    reviewing = null
                    onRespond(request.id, true)
                }) { Text("Accept") }
            },
            dismissButton = {
                TextButton(onClick = {
                    reviewing = null
                    onRespond(request.id, false)
                }) { Text("Reject") }
            },
        )
    }
}

/**
 * One request row: the avatar, then a weighted column that takes the leftover width so the time
 * stays at the right edge. The name and the handle line are each cut to one line with an ellipsis.
 */
@Composable
internal fun RequestRow(request: MessageRequest, onOpen: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(request.user.initials, Modifier.size(52.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(request.user.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "@${request.user.chatId} · ${request.preview}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(request.time, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A sender without a username gets an empty chat id, so the row and the dialog show a bare @. The
 * preview is fixed text, not the content of any message.
 */
private fun MessageRequestDto.toRequest() = MessageRequest(
    id = id,
    user = User(
        id = sender.id,
        name = sender.displayName,
        chatId = sender.username.orEmpty(),
        initials = initials(sender.displayName),
    ),
    preview = "Wants to message you",
    time = formatLocalShortTime(createdAt),
)
