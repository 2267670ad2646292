/*
 * Builds the requests destination: RequestsScreen remembers one RequestsRoute per container and
 * controller, and that route gets a RequestsViewModel, collects its state and renders
 * ConnectedRequestsScreen. Responses to a request go to the view model together with a callback.
 * When that callback receives a conversation id, it opens the chat for the sender found in the
 * current state.
 */
package com.pelbero.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelbero.android.AppContainer
import com.pelbero.android.ui.screens.ConnectedRequestsScreen
import com.pelbero.android.ui.state.RequestsViewModel
import com.pelbero.android.ui.state.SimpleViewModelFactory

internal class RequestsRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // viewModel() uses the factory only when this owner holds no RequestsViewModel yet, so
        // building a new factory on each recomposition does not create a new view model.
        val factory = SimpleViewModelFactory { RequestsViewModel(container) }
        val viewModel: RequestsViewModel = viewModel(factory = factory)
        val state by viewModel.state.collectAsState()
        // onRespond reads the sender from the state captured at this composition. If the request
        // id is not in state.items, respond still runs but no navigation follows.
        ConnectedRequestsScreen(
            state = state,
            onBack = remember(navController) { BackReference(navController) },
            onRefresh = viewModel::refresh,
            onRespond = { requestId, accept ->
                // Resolve the sender before responding, so the chat can be opened once the conversation exists.
                val sender = state.items.firstOrNull { it.id == requestId }?.sender
                viewModel.respond(requestId, accept) { conversationId ->
                    sender?.let { navController.navigate(Routes.chat(conversationId, it.id, it.displayName, it.avatarUpdatedAt)) }
                }
            },
        )
    }
}

/** The "requests" destination; its body is RequestsRoute. */
@Composable
internal fun AnimatedContentScope.RequestsScreen(container: AppContainer, controller: NavHostController) {
    val route = remember(container, controller) { RequestsRoute(container, controller) }
    with(route) { invoke(currentBackStackEntry()) }
}
