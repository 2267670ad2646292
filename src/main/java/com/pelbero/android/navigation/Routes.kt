/*
 * Builds navigation route strings: the constants are destination patterns, and the two helpers
 * fill the argument slots with Uri-encoded text.
 */
package com.pelbero.android.navigation

import android.net.Uri

object Routes {
    const val Welcome = "welcome"
    const val Register = "register"
    const val ChooseId = "choose-id"
    const val Login = "login"
    const val ForgotPassword = "forgot-password"
    const val ResetPassword = "reset-password/{email}"
    const val Chats = "chats"
    const val Search = "search"
    const val Requests = "requests"
    const val Profile = "profile"
    const val CallDiagnostics = "call-diagnostics"
    const val Chat = "chat/{conversationId}/{userId}/{name}/{avatarVersion}"

    fun resetPassword(email: String): String = "reset-password/${Uri.encode(email)}"

    /**
     * Only the name and avatar version are encoded, so chat("c1", "u2", "Ana/B", null) gives
     * "chat/c1/u2/Ana%2FB/none" and keeps four argument segments.
     */
    fun chat(conversationId: String, userId: String, name: String, avatarVersion: String?): String =
        "chat/$conversationId/$userId/${Uri.encode(name)}/${Uri.encode(avatarVersion ?: "none")}"
}
