/*
 * Result type for repository calls: Success wraps a value, and Failure holds the text to show plus
 * an optional status code.
 */
package com.pelbero.android.data

sealed interface AppResult<out T> {
    data class Success<T>(val value: T) : AppResult<T>
    data class Failure(
        val message: String,
        val code: Int? = null,
    ) : AppResult<Nothing>
}
