/*
 * Connects the forgot-password route to its screen. The extension composable keeps one
 * ForgotPasswordDestination per container and controller, and invokes it with the current back
 * stack entry. The destination gets an AuthViewModel, collects its state, and passes the screen a
 * back action and a submit callback.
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
import com.pelbero.android.ui.screens.ForgotPasswordScreen
import com.pelbero.android.ui.state.AuthViewModel
import com.pelbero.android.ui.state.SimpleViewModelFactory

/** Content of the forgot-password route. */
internal class ForgotPasswordDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The factory is consulted only when the current ViewModelStoreOwner holds no
        // AuthViewModel yet; later compositions reuse the stored instance.
        val model = viewModel<AuthViewModel>(factory = SimpleViewModelFactory(remember(container) {
            { AuthViewModel(container) }
        }))
        val state by model.state.collectAsState()
        ForgotPasswordScreen(
            state,
            remember(navController) { BackReference(navController) },
            remember(model, navController) {
                { email: String -> model.requestRecovery(email) { navController.navigate(Routes.resetPassword(email)) } }
            },
        )
    }
}

/** The "forgot-password" destination; its body is ForgotPasswordDestination. */
@Composable
internal fun AnimatedContentScope.ForgotPasswordScreen(container: AppContainer, controller: NavHostController) {
    // Keyed on both arguments, the destination survives recomposition and is rebuilt only when the
    // container or controller changes.
    val route = remember(container, controller) { ForgotPasswordDestination(container, controller) }
    route(this, currentBackStackEntry())
}
