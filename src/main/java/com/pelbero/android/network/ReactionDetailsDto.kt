/*
 * Groups a message's per-emoji counts, the caller's own reaction and each reacting user, with
 * empty or null defaults.
 */
package com.pelbero.android.network

data class ReactionDetailsDto(
    val messageId: String,
    val reactionSummary: List<ReactionSummaryDto> = emptyList(),
    val myReaction: String? = null,
    val users: List<ReactionUserDto> = emptyList(),
)
