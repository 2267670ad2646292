/*
 * Exception that carries the HTTP status and, when the server sent one, its error code, for a
 * failed API call.
 */
package com.pelbero.android.data

internal class ApiFailure(
    message: String,
    val code: Int,
    val errorCode: String? = null,
) : Exception(message)
