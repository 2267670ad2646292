package com.pelbero.android.ui.components

import android.graphics.BitmapFactory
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.pelbero.android.network.chatServerUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val avatarClient = OkHttpClient()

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
        value = if (userId != null && avatarUpdatedAt != null) loadAvatar(userId, token) else null
    }
    Box(
        modifier = modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        val loaded = image
        if (loaded != null) {
            Image(loaded, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(initials, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleMedium)
        }
    }
}

// A failed fetch or an undecodable body leaves the initials in place.
private suspend fun loadAvatar(userId: String, token: String?): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val request = Request.Builder()
            .url("${chatServerUrl}v1/users/$userId/avatar")
            .apply { if (!token.isNullOrEmpty()) header("Authorization", "Bearer $token") }
            .build()
        avatarClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) null
            else response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
        }
    }.getOrNull()
}
