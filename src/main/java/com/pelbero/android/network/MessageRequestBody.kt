package com.pelbero.android.network

/**
 * A message request names its recipient by username.
 */
data class MessageRequestBody(
    val username: String,
)
