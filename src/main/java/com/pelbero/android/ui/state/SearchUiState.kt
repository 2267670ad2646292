/*
 * Holds the search screen's state, and its defaults describe an idle screen with no result or
 * error.
 */
package com.pelbero.android.ui.state

import com.pelbero.android.network.PublicUserDto

data class SearchUiState(val loading: Boolean = false, val user: PublicUserDto? = null, val authorizedContacts: List<PublicUserDto> = emptyList(), val error: String? = null)
