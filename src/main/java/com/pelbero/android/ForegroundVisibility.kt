/*
 * Snapshot of whether the app is resumed and the screen awake and unlocked.
 */
package com.pelbero.android

data class ForegroundVisibility(
    val resumed: Boolean = false,
    val interactive: Boolean = false,
    val unlocked: Boolean = false,
)
