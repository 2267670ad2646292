/*
 * Builds the multipart upload for one prepared attachment and sends it through api.sendMedia. The
 * kind, reply target, duration and client message id go as text parts, and the bytes go as the
 * file part. The call suspends until the server answers, while progress is reported from the
 * request body as bytes are written.
 */
package com.pelbero.android.data

import com.pelbero.android.media.PreparedMedia
import com.pelbero.android.media.ProgressRequestBody
import com.pelbero.android.network.MessageDto
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * The form part is named file and carries the media's filename. Its content type is the media's
 * own MIME type, taken from ProgressRequestBody, while the text parts are all text/plain.
 */
@Suppress("LongParameterList")
suspend fun ChatRepository.sendMediaParts(
    conversationId: String,
    media: PreparedMedia,
    clientMessageId: String,
    replyTo: String?,
    progress: (Float) -> Unit,
): Response<MessageDto> {
    // The file part is sent through this body, so upload progress goes to the callback.
    val body = ProgressRequestBody(media, progress)
    // Missing replyTo and durationMs values are passed as null. Every text field goes as a
    // text/plain part beside the file.
    return api.sendMedia(
        conversationId,
        media.kind.toRequestBody("text/plain".toMediaType()),
        replyTo?.toRequestBody("text/plain".toMediaType()),
        media.durationMs?.toString()?.toRequestBody("text/plain".toMediaType()),
        clientMessageId.toRequestBody("text/plain".toMediaType()),
        MultipartBody.Part.createFormData(
            "file",
            media.filename,
            body,
        ),
    )
}
