/*
 * Shows a circular avatar. A produceState coroutine fetches the user's picture from the chat
 * server's avatar endpoint as an ImageBitmap, and the Box draws that bitmap when present or the
 * initials otherwise. The fetch runs only when both userId and avatarUpdatedAt are set, and the
 * coroutine restarts whenever userId or token changes as well.
 */
package com.pelbero.android.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.pelbero.android.network.chatServerUrl

/**
 * The user's picture when they have one (avatarUpdatedAt set), fetched with the access token;
 * initials otherwise, and while it loads or when it can't be fetched.
 */
@Composable
fun UserAvatar(
    initials: String,
    modifier: Modifier = Modifier,
    userId: String? = null,
    avatarUpdatedAt: String? = null,
    token: String? = null,
) {
    // Keyed on avatarUpdatedAt, so a new upload is fetched again and an unchanged one is not.
    val image by produceState<ImageBitmap?>(null, userId, avatarUpdatedAt, token) {
        // A failed fetch or an undecodable body leaves the initials in place.
        value = if (userId != null && avatarUpdatedAt != null) loadAuthenticatedImage("${chatServerUrl}v1/users/$userId/avatar", token).getOrNull() else null
    }
    // Clipping to CircleShape before the background makes both the fill and the child image
    // circular.
    Box(
        modifier = modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // Copied into a local val because image is a delegated property, which Kotlin cannot
        // smart-cast to non-null.
        val loaded = image
        if (loaded != null) {
            // ContentScale.Crop fills the whole circle and cuts off whatever overflows.
            Image(loaded, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The initials use onPrimaryContainer so they contrast with the primaryContainer fill
            // set on the Box.
            Text(initials, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleMedium)
        }
    }
}
