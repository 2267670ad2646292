/*
 * Shows the user search destination: SearchScreen keeps one SearchRoute per container and
 * controller, and the route gets a SearchViewModel built from the repository and binds
 * SearchUserScreen to it. Search and request actions go straight to the view model, while opening
 * a chat, reviewing requests and going back become navigation calls on the controller.
 */
package com.pelbero.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelbero.android.AppContainer
import com.pelbero.android.ui.screens.SearchUserScreen
import com.pelbero.android.ui.state.SearchViewModel
import com.pelbero.android.ui.state.SimpleViewModelFactory

private class SearchRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The factory runs only when the current ViewModelStoreOwner has no SearchViewModel yet.
        val viewModel: SearchViewModel = viewModel(
            factory = SimpleViewModelFactory { SearchViewModel(container.repository) }
        )
        // The chat route uses the conversation id the screen passes along with the user, and the
        // back action is remembered per navController.
        SearchUserScreen(
            state = viewModel.state.collectAsState().value,
            token = container.repository.accessToken.orEmpty(),
            onBack = remember(navController) { NavPopBackStack(navController) },
            onSearch = viewModel::search,
            onRequest = viewModel::sendRequest,
            onOpenChat = { user, conversationId ->
                navController.navigate(Routes.chat(conversationId, user.id, user.displayName, user.avatarUpdatedAt))
            },
            onReviewRequest = { navController.navigate(Routes.Requests) },
        )
    }
}

/** The "search" destination; its body is SearchRoute. */
@Composable
internal fun AnimatedContentScope.SearchScreen(container: AppContainer, controller: NavHostController) {
    val route = remember(container, controller) { SearchRoute(container, controller) }
    route(this, currentBackStackEntry())
}
