/*
 * Wires the choose-id destination. ChooseIdScreen keeps one ChooseChatIdRoute per container and
 * controller pair and calls it. The route gets a ChatIdViewModel, collects its state and hands the
 * screen its back, check and continue callbacks.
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
import com.pelbero.android.ui.screens.ChooseChatIdScreen
import com.pelbero.android.ui.state.ChatIdViewModel
import com.pelbero.android.ui.state.SimpleViewModelFactory

private class ChooseChatIdRoute(private val container: AppContainer, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // viewModel() reuses a ChatIdViewModel already stored for the current owner, so the
        // factory runs only on first creation.
        val viewModel: ChatIdViewModel = viewModel(factory = SimpleViewModelFactory { ChatIdViewModel(container.repository) })
        val state by viewModel.state.collectAsState()
        ChooseChatIdScreen(
            state = state,
            onBack = navController::popBackStack,
            onCheck = viewModel::check,
            onContinue = { chatId -> viewModel.choose(chatId) { openChats(navController) } }
        )
    }
}

/** The "choose-id" destination; its body is ChooseChatIdRoute. */
@Composable
internal fun AnimatedContentScope.ChooseIdScreen(container: AppContainer, controller: NavHostController) {
    // Keyed on both arguments, so a new route is built only if either changes.
    val route = remember(container, controller) { ChooseChatIdRoute(container, controller) }
    route(this, currentBackStackEntry())
}
