package com.pelbero.android.ui

/**
 * Tag bodies are capped at 500 characters, so a stray "<" cannot erase everything up to a distant
 * ">".
 */
private val htmlTag = Regex("""</?[A-Za-z][^>]{0,500}>""")
/**
 * Tab and newline are kept, and carriage returns have already become newlines.
 */
private val unsafeControls = Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F-\\u009F]")
private val invisibleFormatting = Regex("[\\u00AD\\u200B\\u2060\\uFEFF]")

internal fun normalizePastedText(value: String): String =
    value
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .replace(htmlTag, "")
        .replace("&nbsp;", " ", ignoreCase = true)
        .replace("&lt;", "<", ignoreCase = true)
        .replace("&gt;", ">", ignoreCase = true)
        .replace("&quot;", "\"", ignoreCase = true)
        .replace("&#39;", "'", ignoreCase = true)
        // Last, so an escaped entity such as "&amp;quot;" stays the text it showed.
        .replace("&amp;", "&", ignoreCase = true)
        .replace(unsafeControls, "")
        .replace(invisibleFormatting, "")

internal fun sanitizeComposerEdit(previous: String, next: String): String {
    // An unchanged value passes through, and a deletion, which inserts nothing, is returned below
    // as it is. A paste over a selection is cleaned whatever its length.
    if (next == previous) return next

    var prefix = 0
    while (prefix < previous.length && prefix < next.length && previous[prefix] == next[prefix]) prefix += 1
    var suffix = 0
    // The suffix cannot overlap the prefix. For example, "ab" to "aXb" gives prefix 1, suffix 1
    // and inserted text "X".
    while (
        suffix < previous.length - prefix &&
        suffix < next.length - prefix &&
        previous[previous.lastIndex - suffix] == next[next.lastIndex - suffix]
    ) {
        suffix += 1
    }
    val insertedEnd = next.length - suffix
    val inserted = next.substring(prefix, insertedEnd)

    // Single-character insertions are left as typed; only longer insertions are normalized.
    if (inserted.length <= 1) return next

    return next.substring(0, prefix) + normalizePastedText(inserted) + next.substring(insertedEnd)
}
