/*
 * Response that carries only a non-null status string.
 */
package com.pelbero.android.network

data class RequestActionResponse(val status: String)
