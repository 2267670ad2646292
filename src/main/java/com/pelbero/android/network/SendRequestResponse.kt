/*
 * Pairs a conversation core DTO with a message request core DTO.
 */
package com.pelbero.android.network

data class SendRequestResponse(val conversation: ConversationCoreDto, val request: MessageRequestCoreDto)
