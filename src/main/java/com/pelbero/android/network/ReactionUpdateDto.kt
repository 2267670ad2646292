/*
 * Carries a message's updated emoji counts and own reaction, along with its conversation id.
 */
package com.pelbero.android.network

data class ReactionUpdateDto(
    val messageId: String,
    val conversationId: String,
    val reactionSummary: List<ReactionSummaryDto> = emptyList(),
    val myReaction: String? = null,
)
