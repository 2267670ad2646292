/*
 * Request body for one call signal: event id, kind and free-form payload.
 */
package com.pelbero.android.network

data class CallSignalRequest(val eventId: String, val kind: String, val payload: Map<String, Any?>)
