/*
 * Links one emoji to the public profile of the user who chose it.
 */
package com.pelbero.android.network

data class ReactionUserDto(
    val emoji: String,
    val user: PublicUserDto,
)
