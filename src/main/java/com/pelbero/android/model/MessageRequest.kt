/*
 * An incoming message request from a user, with preview text and time kept as strings.
 */
package com.pelbero.android.model

data class MessageRequest(
    val id: String,
    val user: User,
    val preview: String,
    val time: String,
)
