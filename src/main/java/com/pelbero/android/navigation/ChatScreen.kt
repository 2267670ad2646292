package com.pelbero.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.pelbero.android.AppContainer

/**
 * The "chat/{conversationId}/{userId}/{name}/{avatarVersion}" destination; its body is
 * ClearChatEntryContent, which reads the four arguments from the entry.
 */
@Composable
internal fun AnimatedContentScope.ChatScreen(container: AppContainer, controller: NavHostController) {
    val content = remember(container, controller) { ClearChatEntryContent(container, controller) }
    content(this, currentBackStackEntry())
}
