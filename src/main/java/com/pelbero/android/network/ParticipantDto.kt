/*
 * Pairs a user id with a PublicUserDto record.
 */
package com.pelbero.android.network

data class ParticipantDto(val userId: String, val user: PublicUserDto)
