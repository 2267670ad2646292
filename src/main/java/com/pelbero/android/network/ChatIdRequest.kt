/*
 * Body that chooseChatId sends to claim a username.
 */
package com.pelbero.android.network

data class ChatIdRequest(
    val chatId: String
)
