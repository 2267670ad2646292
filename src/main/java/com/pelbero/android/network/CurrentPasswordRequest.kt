/*
 * Holds a single current-password string as an immutable value object.
 */
package com.pelbero.android.network

data class CurrentPasswordRequest(val currentPassword: String)
