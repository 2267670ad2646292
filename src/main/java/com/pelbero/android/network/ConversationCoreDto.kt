package com.pelbero.android.network

/**
 * The conversation a message request opens; the app reads nothing of it yet.
 */
data class ConversationCoreDto(
    val id: String,
)
