/*
 * Response to chooseChatId, carrying a single chatId string.
 */
package com.pelbero.android.network

data class ChatIdResponse(
    val chatId: String
)
