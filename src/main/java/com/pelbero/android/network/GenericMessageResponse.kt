package com.pelbero.android.network

/**
 * A plain confirmation whose text is shown as it is.
 */
data class GenericMessageResponse(
    val message: String,
)
