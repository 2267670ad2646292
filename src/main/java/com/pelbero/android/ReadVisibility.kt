/*
 * Allows a read publication only for the matching composed conversation, with the app resumed,
 * interactive and unlocked.
 */
package com.pelbero.android

fun canPublishRead(
    expectedConversationId: String,
    composedConversationId: String?,
    visibility: ForegroundVisibility,
): Boolean = composedConversationId == expectedConversationId &&
    visibility.resumed && visibility.interactive && visibility.unlocked
