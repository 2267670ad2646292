/*
 * Wraps one deletion token string; data class equality compares only that token.
 */
package com.pelbero.android.network

data class DeletionAuthorizationResponse(val deletionToken: String)
