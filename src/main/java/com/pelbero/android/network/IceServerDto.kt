/*
 * Describes one server entry as a URL list, with username and credential null unless given.
 */
package com.pelbero.android.network

data class IceServerDto(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
