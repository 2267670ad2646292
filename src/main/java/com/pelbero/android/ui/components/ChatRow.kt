/*
 * Draws one chats-list row from a ChatPreview: the avatar, then a line with name and time, then a
 * line with delivery tick, last message and unread badge. Tap and long press both go through
 * combinedClickable, and without onLongClick the row has no long-press action. The token and the
 * user's avatarVersion are passed on to UserAvatar.
 */
package com.pelbero.android.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Done
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelbero.android.model.ChatPreview
import com.pelbero.android.model.DeliveryState

/** One conversation in the chats list: avatar, name, time, last message, its ticks and unread count. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatRow(
    preview: ChatPreview,
    onClick: () -> Unit,
    token: String,
    onLongClick: (() -> Unit)? = null,
) {
    // The padding comes after the clickable, so the whole row, padding included, reacts to touch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(
            preview.user.initials,
            Modifier.size(52.dp),
            userId = preview.user.id,
            avatarUpdatedAt = preview.user.avatarVersion,
            token = token,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the avatar. Inside it the name
        // also takes weight, so a long name ends in an ellipsis while the time keeps its room.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    preview.user.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(preview.time, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null deliveryState draws no tick.
                preview.deliveryState?.let { DeliveryMark(it) }
                // An unread conversation shows its last message in semi-bold, and the badge shows
                // the exact count, for example 3.
                Text(
                    preview.lastMessage,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (preview.unreadCount > 0) FontWeight.SemiBold else null,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (preview.unreadCount > 0) {
                    Badge(Modifier.padding(start = 8.dp)) { Text("${preview.unreadCount}") }
                }
            }
        }
    }
}

/**
 * Maps each delivery state to a tick icon and a spoken label. Delivered and Read share the double
 * tick and differ only in tint, with Read taking the primary color.
 */
@Composable
private fun DeliveryMark(state: DeliveryState) {
    val (icon, label) = when (state) {
        // toPreview gives no Sending: the list shows only what the server holds.
        DeliveryState.Sending, DeliveryState.Sent -> Icons.Rounded.Done to "Sent"
        DeliveryState.Delivered -> Icons.Rounded.DoneAll to "Delivered"
        DeliveryState.Read -> Icons.Rounded.DoneAll to "Read"
    }
    Icon(
        icon,
        contentDescription = label,
        modifier = Modifier.padding(end = 4.dp).size(16.dp),
        tint = if (state == DeliveryState.Read) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
