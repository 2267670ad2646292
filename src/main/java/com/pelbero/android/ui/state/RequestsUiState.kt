/*
 * Holds a request list with its error text, and starts out loading.
 */
package com.pelbero.android.ui.state

import com.pelbero.android.network.MessageRequestDto

data class RequestsUiState(val loading: Boolean = true, val items: List<MessageRequestDto> = emptyList(), val error: String? = null)
