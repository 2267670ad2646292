/*
 * Pairs an id with a status string; createdAt may be omitted and defaults to null.
 */
package com.pelbero.android.network

data class MessageRequestCoreDto(
    val id: String,
    val status: String,
    val createdAt: String? = null,
)
