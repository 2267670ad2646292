/*
 * Immutable snapshot of a chat id check, with defaults meaning nothing checked.
 */
package com.pelbero.android.ui.state

data class ChatIdUiState(
    val checking: Boolean = false,
    val available: Boolean? = null,
    val suggestions: List<String> = emptyList(),
    val error: String? = null,
)
