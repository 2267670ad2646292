/*
 * Checks profile usernames and display names. Normalizing trims the value, drops one leading @ and
 * lowercases it before any rule runs.
 */
package com.pelbero.android.ui.state

/** Username policy: lowercase ASCII letters, digits, and underscores only. */
fun normalizeProfileUsername(value: String): String = value.trim().removePrefix("@").lowercase()

/**
 * The 3 to 24 length counts normalized characters, so surrounding spaces and the @ are not
 * counted.
 */
fun validProfileUsername(value: String): Boolean {
    val normalized = normalizeProfileUsername(value)
    // The first and last characters must be a letter or digit, so "_ab" and "ab_" fail. "@Admin "
    // normalizes to "admin", which is reserved.
    return normalized.length in 3..24 &&
        normalized.matches(Regex("^[a-z0-9](?:[a-z0-9_]*[a-z0-9])?$")) &&
        !normalized.contains("__") &&
        normalized !in RESERVED_HANDLES
}

/**
 * Empty input and input of only spaces fail the lower bound.
 */
fun validDisplayName(value: String): Boolean = value.trim().length in 1..60

/**
 * Compared after normalizing, so neither letter case nor a leading @ escapes a match.
 */
private val RESERVED_HANDLES = setOf(
    "admin", "administrator", "api", "help", "moderator", "root", "security", "support", "system"
)
