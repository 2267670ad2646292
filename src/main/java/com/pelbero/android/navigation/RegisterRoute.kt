/*
 * Renders the registration destination. The composable wrapper keeps one RegisterRoute per
 * container and controller. The route gets an AuthViewModel, feeds its state to RegisterScreen and
 * maps the screen's callbacks to navigation.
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
import com.pelbero.android.ui.screens.RegisterScreen
import com.pelbero.android.ui.state.AuthViewModel
import com.pelbero.android.ui.state.SimpleViewModelFactory

internal class RegisterRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Scoped to the current ViewModelStoreOwner, so the factory runs only when no
        // AuthViewModel exists there yet.
        val registerViewModel = viewModel<AuthViewModel>(
            factory = SimpleViewModelFactory {
                AuthViewModel(container)
            },
        )
        // Recomposes the screen whenever the state flow emits.
        val registerState by registerViewModel.state.collectAsState()
        RegisterScreen(
            state = registerState,
            onBack = PopBackStackAction(navController),
            onSubmit = { name, username, email, password ->
                registerViewModel.register(name, username, email, password) {
                    // Handed to register as its completion callback.
                    openChats(navController)
                }
            },
            onLogin = { navController.navigate("login") },
        )
    }
}

/** The "register" destination; its body is RegisterRoute. */
@Composable
internal fun AnimatedContentScope.RegisterScreen(container: AppContainer, controller: NavHostController) {
    // Keyed on both arguments, so the route is rebuilt only when either changes.
    val route = remember(container, controller) { RegisterRoute(container, controller) }
    route(this, currentBackStackEntry())
}
