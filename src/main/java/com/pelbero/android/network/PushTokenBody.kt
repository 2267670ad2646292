/*
 * Pairs a push token string with the device id it goes with.
 */
package com.pelbero.android.network

data class PushTokenBody(
    val token: String,
    val deviceId: String,
)
