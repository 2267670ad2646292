/*
 * Wraps a single emoji string as the body of a reaction.
 */
package com.pelbero.android.network

data class ReactionBody(
    val emoji: String,
)
