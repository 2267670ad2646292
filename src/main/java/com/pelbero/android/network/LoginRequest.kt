/*
 * Bundles an identifier and a password as a single immutable value.
 */
package com.pelbero.android.network

data class LoginRequest(
    val identifier: String,
    val password: String,
)
