package com.pelbero.android.media

/**
 * An attachment ready to upload: its bytes and what the server's multipart parts say of them.
 * kind is "IMAGE", "AUDIO" or "FILE"; durationMs is set for voice notes only.
 */
class PreparedMedia(
    val filename: String,
    val kind: String,
    val mime: String,
    val bytes: ByteArray,
    val durationMs: Int? = null,
)
