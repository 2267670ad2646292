/*
 * Registration result in which the user, both tokens and the status may each be null.
 */
package com.pelbero.android.network

data class RegisterResponse(
    val user: AuthUserDto?,
    val accessToken: String?,
    val refreshToken: String?,
    val status: String?,
)
