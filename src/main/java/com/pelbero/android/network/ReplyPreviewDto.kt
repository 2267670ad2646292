/*
 * Reply preview with a required id, sender and kind, and nullable text and deletion time.
 */
package com.pelbero.android.network

data class ReplyPreviewDto(
    val id: String,
    val senderId: String,
    val kind: String,
    val text: String?,
    val deletedAt: String?,
)
