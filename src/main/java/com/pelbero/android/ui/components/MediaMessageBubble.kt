/*
 * Renders one chat message for the conversation screen. MediaMessageBubble picks the body by kind
 * and by deletion, and helper composables draw each body, the quoted reply, the reactions and the
 * time-and-tick line. Taps are reported through callbacks. Images load through
 * loadAuthenticatedImage with a Bearer token on one shared OkHttpClient. Voice notes are driven by
 * the AudioPlaybackController passed in, and the shared playback state decides which bubble shows
 * as playing. Plain helpers turn raw fields into display text: direction, reply preview, duration,
 * byte size and playback error.
 */
package com.pelbero.android.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Done
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.PlaybackException
import com.pelbero.android.call.CallHistoryPresentation
import com.pelbero.android.network.MessageDto
import com.pelbero.android.network.ReplyPreviewDto
import com.pelbero.android.network.mediaUrl
import com.pelbero.android.ui.formatLocalShortTime
import com.pelbero.android.ui.theme.BubbleIncomingDark
import com.pelbero.android.ui.theme.BubbleIncomingLight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The tint MessageMetadata gives the Read tick, chosen by that icon's description.
 */
private val ReadTickColor = Color(0xFF34B7F1)

/**
 * One message: the quoted reply, the body for its kind (text, image, voice note, file, or a call
 * history line for SYSTEM messages), the time and ticks, the reaction chips and the retry button.
 * The callbacks default to nothing, so a plain bubble needs only the message and the player.
 */
@OptIn(ExperimentalFoundationApi::class)
@Suppress("LongParameterList")
@Composable
internal fun MediaMessageBubble(
    message: MessageDto,
    mine: Boolean,
    currentUserId: String?,
    name: String,
    token: String,
    player: AudioPlaybackController,
    playbackState: AudioPlaybackState?,
    onJump: (String) -> Unit = {},
    onReactionClick: () -> Unit = {},
    startsGroup: Boolean = true,
    onActionMessage: () -> Unit = {},
    onRetry: () -> Unit = {},
    onOpenAttachment: (MessageDto) -> Unit = {},
    onDownload: (MessageDto) -> Unit = {},
    downloadInProgress: Boolean = false,
) {
    // SYSTEM messages skip the bubble entirely, with no reactions, no retry row and no long-press
    // actions. A null viewer id is passed as the empty string.
    if (message.kind == "SYSTEM") {
        CallHistoryLine(message, currentUserId.orEmpty())
        return
    }
    // A deleted message keeps its bubble but loses its quote, its body and its reactions. It shows
    // only the deletion note and the time, because MessageMetadata also drops the ticks once
    // deletedAt is set.
    val deleted = message.deletedAt != null
    // The corner next to the sender's side is squared only on the first bubble of a group.
    val shape = RoundedCornerShape(
        topStart = if (!mine && startsGroup) 4.dp else 18.dp,
        topEnd = if (mine && startsGroup) 4.dp else 18.dp,
        bottomStart = 18.dp,
        bottomEnd = 18.dp,
    )
    // Dark theme is judged from the background's luminance rather than passed in. For example, a
    // background with luminance 0.1 picks BubbleIncomingDark.
    val darkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val bubbleColor = if (mine) MaterialTheme.colorScheme.primaryContainer else if (darkTheme) BubbleIncomingDark else BubbleIncomingLight
    val contentColor = if (mine) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
    val metadataColor = contentColor.copy(alpha = 0.7f)
    // localState is null once the server holds the message. Any other value, FAILED among them,
    // marks a local copy whose media cannot be fetched yet.
    val uploaded = message.localState == null
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // widthIn caps the bubble at 300 dp. Clipping before combinedClickable keeps the touch
        // ripple inside the rounded shape.
        Surface(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(shape)
                .combinedClickable(
                    // A tap on a file bubble opens the file; a long press offers the message actions.
                    onClick = { if (message.kind == "FILE" && !deleted && uploaded) onOpenAttachment(message) },
                    onLongClick = onActionMessage,
                ),
            shape = shape,
            color = bubbleColor,
            contentColor = contentColor,
        ) {
            // Images get a thin 4 dp frame so the picture almost fills the bubble. Everything else
            // gets 10 dp, including a deleted image.
            Column(modifier = Modifier.padding(if (message.kind == "IMAGE" && !deleted) 4.dp else 10.dp)) {
                message.replyToMessage?.takeIf { !deleted }?.let { quote ->
                    ReplyQuote(quote, currentUserId, name, contentColor) { onJump(quote.id) }
                }
                when {
                    deleted -> Text(
                        "This message was deleted",
                        fontStyle = FontStyle.Italic,
                        color = metadataColor,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    message.kind == "IMAGE" -> ImageBody(message, mine, token, shape, uploaded, downloadInProgress, onActionMessage, onDownload)
                    message.kind == "AUDIO" -> VoiceBody(message, player, playbackState, uploaded, contentColor)
                    message.kind == "FILE" -> FileBody(message, uploaded, downloadInProgress, onDownload, metadataColor)
                    else -> MessageText(message.text.orEmpty())
                }
                // The image carries its own metadata over the picture.
                if (message.kind != "IMAGE" || deleted || !uploaded) {
                    MessageMetadata(message, mine, Modifier.align(Alignment.End).padding(top = 2.dp), metadataColor)
                }
            }
        }
        // Reactions are drawn under the bubble, outside its surface, and are hidden once the
        // message is deleted.
        if (message.reactionSummary.isNotEmpty() && !deleted) {
            ReactionChips(message, onReactionClick)
        }
        // The retry row also sits under the bubble, and onRetry is the caller's to handle.
        if (message.localState == "FAILED") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Not sent", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
                TextButton(onClick = onRetry) { Text("Retry") }
            }
        }
    }
}

@Composable
private fun MessageText(text: String) {
    // The first strong character sets the paragraph direction, so a right-to-left message reads
    // right to left inside a left-to-right screen.
    val direction = when (strongDirection(text)) {
        StrongDirection.RTL -> TextDirection.Rtl
        StrongDirection.LTR -> TextDirection.Ltr
        null -> TextDirection.Content
    }
    Text(text, style = MaterialTheme.typography.bodyLarge.copy(textDirection = direction))
}

/**
 * Returns the direction of the first strongly directional character. A Latin letter gives LTR, and
 * a Hebrew or Arabic letter gives RTL. Digits, spaces and punctuation are skipped because they are
 * weak or neutral. For example, 123 abc gives LTR, and a string of digits alone gives null, which
 * the caller turns into TextDirection.Content.
 */
internal fun strongDirection(text: String): StrongDirection? {
    text.forEach { character ->
        when (Character.getDirectionality(character)) {
            Character.DIRECTIONALITY_LEFT_TO_RIGHT -> return StrongDirection.LTR
            Character.DIRECTIONALITY_RIGHT_TO_LEFT,
            Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
            -> return StrongDirection.RTL
        }
    }
    return null
}

/**
 * Draws the quote strip: a 3 dp accent bar beside a sender line and a one-line preview. The sender
 * reads You when the quoted sender is the viewer, and name otherwise. A tap calls onClick, which
 * the bubble turns into onJump with the quoted id.
 */
@Composable
private fun ReplyQuote(
    quote: ReplyPreviewDto,
    currentUserId: String?,
    name: String,
    color: Color,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .padding(bottom = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.08f))
            .clickable(onClickLabel = "Go to quoted message", onClick = onClick)
            .padding(end = 8.dp),
    ) {
        Box(
            Modifier
                .width(3.dp)
                .height(38.dp)
                .background(MaterialTheme.colorScheme.primary),
        )
        Column(Modifier.padding(start = 8.dp, top = 2.dp, bottom = 2.dp)) {
            Text(
                if (quote.senderId == currentUserId) "You" else name,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                replyPreviewText(quote.kind, quote.text, quote.deletedAt),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** One line describing a message for a quote or the reply preview. */
internal fun replyPreviewText(kind: String, text: String?, deletedAt: String?): String = when {
    // Deletion wins over text, any non-blank text wins over the kind label, and an unknown kind
    // gives Message. For example, an IMAGE with caption Hi gives Hi, a blank caption gives Photo,
    // and a deleted IMAGE gives Deleted message.
    deletedAt != null -> "Deleted message"
    !text.isNullOrBlank() -> text
    kind == "IMAGE" -> "Photo"
    kind == "AUDIO" -> "Voice message"
    kind == "FILE" -> "File"
    else -> "Message"
}

@Composable
private fun ImageBody(
    message: MessageDto,
    mine: Boolean,
    token: String,
    shape: RoundedCornerShape,
    uploaded: Boolean,
    downloadInProgress: Boolean,
    onActionMessage: () -> Unit,
    onDownload: (MessageDto) -> Unit,
) {
    // The box gets its size before anything loads, so the bubble keeps the same size while the
    // picture loads, fails or is still a local copy.
    val dimensions = imagePreviewDimensions(message.imageWidth, message.imageHeight)
    // Passed as a MutableState, so the image content can open the viewer by setting it. Dismissing
    // the dialog or pressing the close button sets it back to false.
    val fullscreen = remember { mutableStateOf(false) }
    Box(Modifier.size(dimensions.width.dp, dimensions.height.dp)) {
        if (uploaded) {
            MediaMessageBubbleImageContent(shape, onActionMessage, fullscreen, message, token, downloadInProgress, onDownload, mine)
        } else {
            // The placeholder has no server copy yet, so there is nothing to load.
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(shape)
                    .background(Color.Black.copy(alpha = 0.08f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (message.localState == "FAILED") "Photo not sent" else "Sending photo…", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
    if (fullscreen.value) {
        // With usePlatformDefaultWidth off, the dialog spans the full screen width instead of the
        // platform's dialog width.
        Dialog(
            onDismissRequest = { fullscreen.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black),
            ) {
                // The viewer loads the image again in a composable of its own and uses Fit, so the
                // whole picture shows uncropped.
                AuthenticatedImage(message.id, token, Modifier.fillMaxSize(), ContentScale.Fit)
                IconButton(
                    onClick = { fullscreen.value = false },
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                ) {
                    Icon(Icons.Rounded.Close, "Close image", tint = Color.White)
                }
            }
        }
    }
}

/** Fits the image's own proportions into at most 240 × 320 dp; unknown sizes get 240 × 180. */
private fun imagePreviewDimensions(width: Int?, height: Int?): ImagePreviewDimensions {
    if (width == null || height == null || width <= 0 || height <= 0) return ImagePreviewDimensions(240f, 180f)
    // The smaller scale wins, so both limits hold. For example, 1000 × 500 gives min(0.24, 0.64) =
    // 0.24 and so 240 × 120, while 100 × 2000 gives 0.16 and so 16 × 320.
    val scale = minOf(240f / width, 320f / height)
    // The 96 dp floor only raises sides below 96 dp, so neither side ever exceeds 240 or 320. For
    // example, 16 × 320 becomes 96 × 320.
    return ImagePreviewDimensions((width * scale).coerceAtLeast(96f), (height * scale).coerceAtLeast(96f))
}

/**
 * Draws a play button, a waveform and a duration for one voice note. The note counts as active
 * when the shared playbackState names its id, and only then can it show as playing or show an
 * error.
 */
@Composable
private fun VoiceBody(
    message: MessageDto,
    player: AudioPlaybackController,
    playbackState: AudioPlaybackState?,
    uploaded: Boolean,
    color: Color,
) {
    val active = playbackState?.messageId == message.id
    val playing = active && playbackState?.isPlaying == true
    // Keyed on the message id, so a reused list slot does not carry another note's progress.
    var progress by remember(message.id) { mutableFloatStateOf(0f) }
    // The player reports no position events, so the position is read while it plays.
    LaunchedEffect(message.id, active, playing) {
        // Another note owns the player, so this one is drawn as unplayed.
        if (!active) progress = 0f
        while (playing) {
            progress = player.progress()
            delay(200)
        }
        // After a pause or the end of playback, one last read leaves the bars where playback
        // stopped, not at the last 200 ms sample.
        if (active) progress = player.progress()
    }
    val values = remember(message.id) { waveformValues(message.id) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Disabled while the note is still a local copy. toggle receives only the id, and the
        // controller decides between play and pause.
        IconButton(onClick = { player.toggle(message.id) }, enabled = uploaded) {
            Icon(
                if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                if (playing) "Pause voice message" else "Play voice message",
            )
        }
        Canvas(
            modifier = Modifier
                .width(140.dp)
                .height(30.dp)
                .pointerInput(message.id) {
                    // Seeks to the tapped fraction of the canvas width. For example, x = 70 px on
                    // a canvas 280 px wide seeks to 0.25.
                    detectTapGestures { offset -> player.seek(message.id, offset.x / size.width) }
                },
            onDraw = WaveformDrawer(values, progress, color.value.toLong(), color.copy(alpha = 0.35f).value.toLong()),
        )
        Spacer(Modifier.width(8.dp))
        // A missing duration shows 0:00.
        Text(formatDuration(message.audioDurationMs ?: 0), style = MaterialTheme.typography.labelMedium)
    }
    // The player reports one error, so it is shown only under the active note.
    playbackState?.error?.takeIf { active }?.let { error ->
        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The server keeps no amplitudes for a voice note, so the bars are a fixed pattern seeded by the
 * message id: the same note always draws the same shape.
 */
private fun waveformValues(seed: String): FloatArray {
    // String.hashCode is defined the same on every run, and java.util.Random gives a fixed
    // sequence for a given seed. Each of the 28 bars lies between 0.25 and 1.0 of the height.
    val random = java.util.Random(seed.hashCode().toLong())
    return FloatArray(28) { 0.25f + random.nextFloat() * 0.75f }
}

/** Draws the waveform bars; those before [playedFraction] take [playedColor]. */
internal fun drawWaveform(values: FloatArray, playedFraction: Float, playedColor: Long, unplayedColor: Long, scope: DrawScope) {
    with(scope) {
        // Each bar gets an equal slot and fills 60 % of it, centered. For example, a width of 280
        // px with 28 values gives 10 px slots and 6 px bars starting 2 px into each slot.
        val step = size.width / values.size
        val barWidth = step * 0.6f
        values.forEachIndexed { index, value ->
            val barHeight = (size.height * value).coerceAtLeast(barWidth)
            // A bar counts as played when its center lies within the fraction. With 28 bars and
            // 0.5, bar 13 (center 13.5 / 28 ≈ 0.482) is played and bar 14 (≈ 0.518) is not.
            val played = (index + 0.5f) / values.size <= playedFraction
            drawRoundRect(
                color = Color((if (played) playedColor else unplayedColor).toULong()),
                topLeft = Offset(index * step + (step - barWidth) / 2, (size.height - barHeight) / 2),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2),
            )
        }
    }
}

/**
 * Truncates to whole seconds and never rolls over into hours. For example, 65 999 ms gives 1:05
 * and 3 725 000 ms gives 62:05.
 */
internal fun formatDuration(durationMs: Int): String {
    val seconds = durationMs / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/**
 * Shows a file icon, the name on up to two lines, the size and type, and a download button. The
 * button is disabled while the message is a local copy or a download is already running, and
 * MediaMessageBubbleFileDownloadContent draws its inside for both states.
 */
@Composable
private fun FileBody(
    message: MessageDto,
    uploaded: Boolean,
    downloadInProgress: Boolean,
    onDownload: (MessageDto) -> Unit,
    secondaryColor: Color,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Rounded.InsertDriveFile, null, Modifier.size(32.dp))
        Column(
            Modifier
                .padding(horizontal = 8.dp)
                .widthIn(max = 180.dp),
        ) {
            Text(message.fileName ?: "File", maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            // Joins size and MIME type with a middle dot and skips whichever is missing. For
            // example, 2048 bytes and application/pdf give 2 KB · application/pdf, and when both
            // are missing the line is empty.
            Text(
                listOfNotNull(message.fileBytes?.let(::formatBytes), message.fileMime).joinToString(" · "),
                color = secondaryColor,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        IconButton(onClick = { onDownload(message) }, enabled = uploaded && !downloadInProgress) {
            MediaMessageBubbleFileDownloadContent(downloadInProgress)
        }
    }
}

/**
 * Uses binary units with integer division below a megabyte. For example, 1 572 864 gives 1.5 MB, 1
 * 500 gives 1 KB and 900 gives 900 B. The MB figure is formatted in the default locale, so its
 * decimal mark can be a comma.
 */
private fun formatBytes(bytes: Int): String = when {
    bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576f)
    bytes >= 1024 -> "${bytes / 1024} KB"
    else -> "$bytes B"
}

/**
 * Draws a centered pill for a SYSTEM message. CallHistoryPresentation reads the message text
 * together with sender and viewer to pick the wording and the icon description. Missed or failed
 * calls tint the icon with the error color.
 */
@Composable
private fun CallHistoryLine(message: MessageDto, viewerId: String) {
    val call = CallHistoryPresentation.forMessage(message.text, message.senderId, viewerId)
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    Icons.Rounded.Call,
                    call.iconDescription,
                    Modifier.size(16.dp),
                    tint = if (call.missed || call.failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
                Text(CallHistoryPresentation.text(message.text, message.senderId, viewerId), style = MaterialTheme.typography.labelMedium)
                Text(formatLocalShortTime(message.createdAt), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Draws one chip per reactionSummary entry, in the given order, showing emoji and count. The entry
 * whose emoji equals myReaction gets secondaryContainer, and every chip calls the same
 * onReactionClick with no argument.
 */
@Composable
private fun ReactionChips(message: MessageDto, onReactionClick: () -> Unit) {
    Row(
        modifier = Modifier.padding(top = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        message.reactionSummary.forEach { reaction ->
            val mineReaction = reaction.emoji == message.myReaction
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = if (mineReaction) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClickLabel = "Show reactions", onClick = onReactionClick),
            ) {
                Text(
                    "${reaction.emoji} ${reaction.count}",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/** The time of a message and, for one's own, its delivery state as ticks. */
@Composable
internal fun MessageMetadata(
    message: MessageDto,
    isMine: Boolean,
    modifier: Modifier = Modifier,
    color: Color,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(formatLocalShortTime(message.createdAt), color = color, style = MaterialTheme.typography.labelSmall)
        if (isMine && message.deletedAt == null) {
            val states = message.receipts.map { it.state }
            // The order decides: a local state, failed or pending, wins over any receipt, and a
            // single READ receipt outranks DELIVERED. For example, receipts DELIVERED and READ
            // give Read.
            val (icon, description) = when {
                message.localState == "FAILED" -> Icons.Rounded.ErrorOutline to "Not sent"
                message.localState != null -> Icons.Rounded.Schedule to "Sending"
                "READ" in states -> Icons.Rounded.DoneAll to "Read"
                "DELIVERED" in states -> Icons.Rounded.DoneAll to "Delivered"
                else -> Icons.Rounded.Done to "Sent"
            }
            // The tint is picked by the description string, so those labels also serve as keys
            // here.
            Icon(
                icon,
                description,
                Modifier.size(15.dp),
                tint = when (description) {
                    "Read" -> ReadTickColor
                    "Not sent" -> MaterialTheme.colorScheme.error
                    else -> color
                },
            )
        }
    }
}

/**
 * One client serves all image loads and is created on first use. It carries no authentication of
 * its own, so each request adds its own header.
 */
private val imageClient by lazy { OkHttpClient() }

/** An image fetched with the session's Bearer token and decoded with BitmapFactory. */
internal suspend fun loadAuthenticatedImage(url: String, token: String?): Result<ImageBitmap> = withContext(Dispatchers.IO) {
    // runCatching turns HTTP, IO and decoding failures into a failed Result instead of throwing
    // into the composable.
    runCatching {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .build()
        imageClient.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "Image request failed (${response.code})" }
            val bytes = response.body!!.bytes()
            // decodeByteArray returns null for bytes it cannot decode, and checkNotNull turns that
            // into a failure as well.
            checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) { "Unreadable image" }.asImageBitmap()
        }
    }
}

/** An attachment image, fetched with loadAuthenticatedImage. */
@Composable
internal fun AuthenticatedImage(
    messageId: String,
    token: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // null while loading; a failed load keeps the failure so it can be told apart.
    val loaded by produceState<Result<ImageBitmap>?>(null, messageId, token) {
        // Keyed on messageId and token, so a new token reloads the image. Nothing here caches, so
        // each composable showing the same id fetches it again.
        value = loadAuthenticatedImage(mediaUrl(messageId), token)
    }
    val image = loaded?.getOrNull()
    // The spinner and the failure note are both drawn inside the caller's modifier, so the space
    // stays reserved.
    if (image != null) {
        Image(image, contentDescription = "Image", modifier = modifier, contentScale = contentScale)
    } else {
        Box(
            modifier
                .background(Color.Black.copy(alpha = 0.08f))
                .semantics { contentDescription = if (loaded == null) "Loading image" else "Image unavailable" },
            contentAlignment = Alignment.Center,
        ) {
            if (loaded == null) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                Text("Couldn’t load the image", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** User text for an ExoPlayer error code. */
internal fun playbackErrorMessage(errorCode: Int): String = when (errorCode) {
    // Sorts Media3 error codes into four messages: no connection, a missing or failed response, a
    // file that cannot be decoded, and anything else.
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
    -> "No connection. Try again."
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
    -> "Couldn’t load the voice message."
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
    PlaybackException.ERROR_CODE_DECODING_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
    -> "This voice message can’t be played."
    else -> "Couldn’t play the voice message."
}
