/*
 * Builds the chat destination's content. It reads the route arguments from the back-stack entry,
 * gets a ChatViewModel keyed by conversation id, and passes that model's state and callback
 * objects into ConnectedChatScreen. The model is told when the chat enters and leaves composition.
 * ChatScreen keeps one ClearChatEntryContent per container and controller and hands it the current
 * entry.
 */
package com.pelbero.android.navigation

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pelbero.android.AppContainer
import com.pelbero.android.ui.screens.ConnectedChatScreen
import com.pelbero.android.ui.state.ChatViewModel
import com.pelbero.android.ui.state.SimpleViewModelFactory

internal class ClearChatEntryContent(
  private val container: AppContainer,
  private val navController: NavHostController,
) {
  // A plain composable member: an extension function type cannot be a supertype.
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A missing argument becomes an empty string rather than null.
    val conversationId = entry.arguments?.getString("conversationId").orEmpty()
    val userId = entry.arguments?.getString("userId").orEmpty()
    // Uri.decode reverses percent-encoding, so "Ann%20Lee" becomes "Ann Lee".
    val name = Uri.decode(entry.arguments?.getString("name").orEmpty())
    // "none" marks a contact without an avatar
    val avatarVersion =
      Uri.decode(entry.arguments?.getString("avatarVersion").orEmpty())
        .takeIf { it != "none" }
    // The lambda is rebuilt only when the conversation, user or container changes.
    val createViewModel = remember(conversationId, userId, container) {
      { ChatViewModel(conversationId, userId, container) }
    }
    val factory = SimpleViewModelFactory(createViewModel)
    // Keying by conversationId gives each conversation its own model. Navigating from one chat to
    // another therefore never reuses the previous model. The factory runs only when no model
    // exists yet for that key.
    val viewModel: ChatViewModel = viewModel(key = conversationId, factory = factory)
    val state by viewModel.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect restarts when the lifecycle owner or conversation changes, so the chatComposed
    // calls always alternate between true and false.
    DisposableEffect(lifecycleOwner, conversationId) {
      viewModel.chatComposed(true)
      onDispose { viewModel.chatComposed(false) }
    }
    ConnectedChatScreen(
      name,
      userId,
      avatarVersion,
      state.currentUserId,
      container.repository.accessToken.orEmpty(),
      container.authenticatedHttpClient,
      state,
      remember(navController) { PopBackStackFunction(navController) },
      {
        // Because state is a delegated property, this check reads the blocked flag at tap time.
        if (!state.blocked) container.calls.startOutgoing(conversationId)
      },
      viewModel::send,
      remember(viewModel) { ChatSendMedia(viewModel) },
      viewModel::react,
      viewModel::reactionDetails,
      viewModel::deleteMessage,
      remember(viewModel) { ChatForwardMessages(viewModel) },
      { conversation ->
        val user = conversation.participants.firstOrNull()?.user
        // A conversation without participants is ignored. Otherwise its first participant supplies
        // the route arguments.
        if (user != null) {
          navController.navigate(Routes.chat(conversation.id, user.id, user.displayName, user.avatarUpdatedAt))
        }
      },
      remember(viewModel) { ChatSetBlocked(viewModel) },
      remember(viewModel) { ChatPresence(viewModel) },
      remember(viewModel) { ChatRetryMessage(viewModel) },
      remember(viewModel) { ChatLoadMore(viewModel) },
      remember(viewModel) { ChatForwardResultConsumed(viewModel) },
      remember(viewModel) { ChatAcknowledgementSoundConsumed(viewModel) },
    )
  }
}

/**
 * The "chat/{conversationId}/{userId}/{name}/{avatarVersion}" destination; its body is
 * ClearChatEntryContent, which reads the four arguments from the entry.
 */
@Composable
internal fun AnimatedContentScope.ChatScreen(container: AppContainer, controller: NavHostController) {
  val content = remember(container, controller) { ClearChatEntryContent(container, controller) }
  content(this, currentBackStackEntry())
}
