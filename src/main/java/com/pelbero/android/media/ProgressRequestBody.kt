/*
 * Makes an OkHttp request body over an in-memory PreparedMedia that writes the bytes in 16 KiB
 * chunks and calls progress after each chunk. It keeps no state between calls, so a repeated
 * writeTo starts again from zero and reports from the start.
 */
package com.pelbero.android.media

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Streams the media's bytes in chunks and reports the fraction written, from 0f to 1f.
 */
class ProgressRequestBody(
    private val media: PreparedMedia,
    private val progress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType = media.mime.toMediaType()

    override fun contentLength(): Long = media.bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        val total = media.bytes.size
        var written = 0
        // For example, 40 000 bytes go as 16 384, 16 384 and 7 232, reporting about 0.41, 0.82 and
        // 1.0. Empty media writes nothing and never reports.
        while (written < total) {
            val count = minOf(CHUNK, total - written)
            sink.write(media.bytes, written, count)
            written += count
            progress(written.toFloat() / total)
        }
    }

    private companion object {
        const val CHUNK = 16 * 1024
    }
}
