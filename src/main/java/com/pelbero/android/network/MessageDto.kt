/*
 * Plain data holder for one message: identity, conversation, sender, kind, text and creation time,
 * plus optional image, audio, file, reply, deletion and reaction details.
 */
package com.pelbero.android.network

/**
 * Only the first six fields have no default, and text still accepts null; every later field
 * defaults to null or an empty list, so callers may leave it out.
 */
data class MessageDto(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val kind: String,
    val text: String?,
    val createdAt: String,
    val receipts: List<ReceiptDto> = emptyList(),
    val imageMime: String? = null,
    val imageBytes: Int? = null,
    val imageWidth: Int? = null,
    val imageHeight: Int? = null,
    val audioMime: String? = null,
    val audioBytes: Int? = null,
    val audioDurationMs: Int? = null,
    val fileName: String? = null,
    val fileMime: String? = null,
    val fileBytes: Int? = null,
    val replyToMessageId: String? = null,
    val replyToMessage: ReplyPreviewDto? = null,
    val deletedAt: String? = null,
    val reactionSummary: List<ReactionSummaryDto> = emptyList(),
    val myReaction: String? = null,
    val clientMessageId: String? = null,
    val localState: String? = null,
)
