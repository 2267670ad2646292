/*
 * Shows the conversation list destination: ChatsScreen keeps one ConversationsRoute, which gets a
 * ConversationsViewModel, renders its state through ConnectedChatsScreen and turns the screen's
 * callbacks into navigation or view-model calls. A lifecycle observer asks the view model to
 * refresh on each resume, reloading the list whenever the destination returns to the foreground.
 */
package com.pelbero.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelbero.android.AppContainer
import com.pelbero.android.ui.screens.ConnectedChatsScreen
import com.pelbero.android.ui.state.ConversationsViewModel
import com.pelbero.android.ui.state.SimpleViewModelFactory

private class ConversationsRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The factory runs only when the current ViewModelStoreOwner has no ConversationsViewModel
        // yet, so its state survives recomposition.
        val viewModel: ConversationsViewModel = viewModel(
            factory = SimpleViewModelFactory { ConversationsViewModel(container) }
        )
        val uiState = viewModel.state.collectAsState().value
        val lifecycleOwner = LocalLifecycleOwner.current
        // Reload the conversation list whenever the screen resumes.
        DisposableEffect(lifecycleOwner) {
            // If the lifecycle is already resumed when this observer is added, ON_RESUME arrives
            // at once, so the first display also refreshes.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    viewModel.refresh()
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // The effect is keyed on lifecycleOwner, so a new owner gets its own observer; the
            // result is built from the same owner and observer registered above.
            OnDisposeResult(lifecycleOwner, observer)
        }
        // A conversation with no participants, or with no user on its first participant, ignores
        // the click.
        ConnectedChatsScreen(
            state = uiState,
            accessToken = container.repository.accessToken.orEmpty(),
            onRefresh = remember(viewModel) { RefreshConversationsAction(viewModel) },
            onConversationClick = { conv ->
                val other = conv.participants.firstOrNull()?.user ?: return@ConnectedChatsScreen
                navController.navigate(Routes.chat(conv.id, other.id, other.displayName, other.avatarUpdatedAt))
            },
            onDeleteConversation = remember(viewModel) { DeleteConversationAction(viewModel) },
            onOpenSearch = { navController.navigate(Routes.Search) },
            onOpenRequests = { navController.navigate(Routes.Requests) },
            onOpenProfile = { navController.navigate(Routes.Profile) },
        )
    }
}

/** The "chats" destination; its body is ConversationsRoute. */
@Composable
internal fun AnimatedContentScope.ChatsScreen(container: AppContainer, controller: NavHostController) {
    // The route object is rebuilt only when the container or controller changes.
    val route = remember(container, controller) { ConversationsRoute(container, controller) }
    route(this, currentBackStackEntry())
}
