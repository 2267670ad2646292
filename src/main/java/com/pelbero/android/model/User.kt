/*
 * A contact's profile; status defaults to "Available", isOnline to false, and avatarVersion may be
 * null.
 */
package com.pelbero.android.model

data class User(
    val id: String,
    val name: String,
    val chatId: String,
    val initials: String,
    val status: String = "Available",
    val isOnline: Boolean = false,
    val avatarVersion: String? = null,
)
