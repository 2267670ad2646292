/*
 * Awaits a Retrofit call that returns no body and sends any unsuccessful response through
 * requireBody, so these calls share its error handling.
 */
package com.pelbero.android.data

import retrofit2.Response

internal suspend fun ChatRepository.requireSuccess(call: suspend () -> Response<Unit>) {
    val response = call()
    // Success returns without touching the body; only failed responses go through requireBody.
    if (!response.isSuccessful) response.requireBody()
}
