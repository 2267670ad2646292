/*
 * Error payload holding a message, field validation entries and the next username-change time.
 */
package com.pelbero.android.network

data class ApiError(
    val error: String? = null,
    val fields: List<ValidationField> = emptyList(),
    val nextUsernameChangeAt: String? = null
)
