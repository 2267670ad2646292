/*
 * Immutable snapshot of auth screen state: busy flag, error or success text, link prompt.
 */
package com.pelbero.android.ui.state

data class AuthUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val success: String? = null,
    val linkConfirmationRequired: Boolean = false,
)
