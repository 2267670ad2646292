/*
 * Message text plus an optional reply target and client message ID, both null by default.
 */
package com.pelbero.android.network

data class SendMessageBody(
    val text: String,
    val replyToMessageId: String? = null,
    val clientMessageId: String? = null,
)
