/*
 * Pairs a conversation ID with a client message ID as one value.
 */
package com.pelbero.android.network

data class ForwardMessageBody(val conversationId: String, val clientMessageId: String)
