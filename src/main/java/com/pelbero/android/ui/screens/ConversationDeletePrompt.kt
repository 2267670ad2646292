/*
 * Pairs an optional conversation id with a confirming flag, both unset by default.
 */
package com.pelbero.android.ui.screens

data class ConversationDeletePrompt(val conversationId: String? = null, val confirming: Boolean = false)
