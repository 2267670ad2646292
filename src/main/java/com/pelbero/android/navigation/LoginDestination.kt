/*
 * Connects the login route to its screen through an AuthViewModel and the navigation controller.
 * The destination builds remembered callbacks for password login, Google sign-in, Google link
 * confirmation and cancellation, and navigation to other auth routes. Every sign-in callback is
 * handed the same finish lambda. When run, finish cancels any pending Google link and then
 * replaces the auth flow with the chats route.
 */
package com.pelbero.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pelbero.android.AppContainer
import com.pelbero.android.ui.screens.LoginScreen
import com.pelbero.android.ui.state.AuthViewModel
import com.pelbero.android.ui.state.SimpleViewModelFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the login route. */
internal class LoginDestination(
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val model = viewModel<AuthViewModel>(factory = SimpleViewModelFactory(remember(container) {
            { AuthViewModel(container) }
        }))
        val state by model.state.collectAsState()
        val context = LocalContext.current
        // Completes sign-in and leaves the auth flow.
        val finish: () -> Unit = remember(scope, model, navController) {
            {
                // The work runs in the scope passed to the destination, so the non-suspending
                // finish can start it. Navigation starts only after cancelGoogleLink has returned.
                scope.launch {
                    model.cancelGoogleLink()
                    // Popping up to Login inclusively removes it and every entry above it. For
                    // example, a stack of Onboarding, Login, Register becomes Onboarding, Chats,
                    // so Back does not reenter the auth flow. launchSingleTop prevents stacking a
                    // second Chats entry.
                    navController.navigate(Routes.Chats) {
                        popUpTo(Routes.Login) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
        }
        val backToOnboarding = remember(navController) { BackReference(navController) }
        // The model receives finish and decides when to call it; this lambda only forwards the
        // entered identifier and password.
        val login = remember(model, finish) {
            { identifier: String, password: String -> model.login(identifier, password, finish) }
        }
        // Without a hosting activity Google sign-in cannot start, so only the error is cleared.
        val googleSignIn: () -> Unit = remember(context, model, scope, finish) {
            {
                // The activity is looked up at click time from the remembered context, not during
                // composition.
                val activity = context.findActivity()
                if (activity == null) {
                    model.clearError()
                } else {
                    scope.launch { model.signInWithGoogle(activity, finish) }
                }
            }
        }
        val confirmGoogleLink = remember(model, finish) {
            { password: String -> model.confirmGoogleLink(password, finish) }
        }
        val cancelGoogleLink = remember(model) { CancelGoogleLinkAction(model) }
        // Unlike Chats and Login, these routes are plain strings. They must match the route names
        // registered in the navigation graph.
        val openForgotPassword = remember(navController) {
            { navController.navigate("forgot-password") }
        }
        val openRegister = remember(navController) {
            { navController.navigate("register") }
        }
        // Arguments are positional, so their order must follow LoginScreen's parameter order.
        LoginScreen(
            state,
            backToOnboarding,
            login,
            googleSignIn,
            confirmGoogleLink,
            cancelGoogleLink,
            openForgotPassword,
            openRegister,
        )
    }
}

/** The "login" destination; its body is LoginDestination. */
@Composable
internal fun AnimatedContentScope.LoginScreen(
    container: AppContainer,
    scope: CoroutineScope,
    controller: NavHostController,
) {
    // Keyed on all three arguments, so a new scope or controller yields a fresh destination that
    // captures it.
    val route = remember(container, scope, controller) { LoginDestination(container, scope, controller) }
    route(this, currentBackStackEntry())
}
