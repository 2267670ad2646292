/*
 * Wraps one string timestamp recording when the avatar was updated.
 */
package com.pelbero.android.network

data class AvatarUpdateDto(val avatarUpdatedAt: String)
