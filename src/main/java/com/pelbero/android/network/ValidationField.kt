/*
 * Pairs a path string with a code string, and both are required.
 */
package com.pelbero.android.network

data class ValidationField(val path: String, val code: String)
