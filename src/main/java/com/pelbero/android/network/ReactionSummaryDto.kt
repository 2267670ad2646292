/*
 * Counts how many reactions a message has for one emoji.
 */
package com.pelbero.android.network

data class ReactionSummaryDto(
    val emoji: String,
    val count: Int,
)
