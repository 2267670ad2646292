/*
 * Bundles one batch of messages with a nullable cursor string.
 */
package com.pelbero.android.network

data class MessagePageDto(
    val messages: List<MessageDto>,
    val nextCursor: String?,
)
