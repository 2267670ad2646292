/*
 * Reads picked or recorded media fully into memory on Dispatchers.IO and wraps it as PreparedMedia
 * with a kind, a MIME type and a file name. Images are sent as picked unless mirror is set. A
 * mirrored image is decoded, flipped and re-encoded as JPEG at quality 90. Names come from the
 * provider's display name, then the URI's last segment, then a fixed fallback.
 */
package com.pelbero.android.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a picked or captured image, a picked file or a finished voice recording into an upload.
 * Failures throw with a message the chat screen shows as it is.
 */
object MediaPreparer {
    suspend fun image(context: Context, uri: Uri, mirror: Boolean): PreparedMedia = withContext(Dispatchers.IO) {
        val bytes = read(context, uri)
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        if (!mirror) return@withContext PreparedMedia(name(context, uri, "image.jpg"), "IMAGE", mime, bytes)
        // A mirrored front-camera capture is flipped back before it is sent.
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("Couldn’t read the image.")
        // preScale(-1, 1) mirrors the image across its vertical axis, and passing true filters the
        // copy.
        val flipped = Bitmap.createBitmap(source, 0, 0, source.width, source.height, Matrix().apply { preScale(-1f, 1f) }, true)
        val output = ByteArrayOutputStream()
        flipped.compress(Bitmap.CompressFormat.JPEG, 90, output)
        // The re-encoded copy is named by the current time. Its type is always image/jpeg,
        // whatever the source format was.
        PreparedMedia("image-${System.currentTimeMillis()}.jpg", "IMAGE", "image/jpeg", output.toByteArray())
    }

    suspend fun file(context: Context, uri: Uri): PreparedMedia = withContext(Dispatchers.IO) {
        PreparedMedia(
            name(context, uri, "attachment"),
            "FILE",
            context.contentResolver.getType(uri) ?: "application/octet-stream",
            read(context, uri),
        )
    }

    /**
     * A voice note is read whole from its file and always labelled audio/mp4. This is the only
     * path that sets durationMs.
     */
    suspend fun audio(file: File, durationMs: Int): PreparedMedia = withContext(Dispatchers.IO) {
        PreparedMedia(file.name, "AUDIO", "audio/mp4", file.readBytes(), durationMs)
    }

    /**
     * Holds the entire attachment in one ByteArray. A provider that returns no stream throws
     * IllegalStateException through error.
     */
    private fun read(context: Context, uri: Uri): ByteArray =
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Couldn’t open the attachment.")

    /**
     * Uses DISPLAY_NAME from the first row. A null cursor, an empty cursor or a null name falls
     * through to the URI's last segment, cut after its final slash. For example, a decoded segment
     * primary:Download/report.pdf gives report.pdf.
     */
    private fun name(context: Context, uri: Uri, fallback: String): String =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment?.substringAfterLast('/') ?: fallback
}
