/*
 * Holds an id, conversation id, status and creation time as strings, plus the sending user.
 */
package com.pelbero.android.network

data class MessageRequestDto(val id: String, val conversationId: String, val status: String, val createdAt: String, val sender: PublicUserDto)
