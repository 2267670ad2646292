/*
 * Serves the reset-password destination. ResetPasswordScreen remembers a ResetPasswordRoute per
 * container and controller. The route reads and decodes the email argument, gets an AuthViewModel
 * and feeds its state to the reset form. Submitting passes the decoded email, the code and the new
 * password to resetPassword, and its completion callback navigates to login.
 */
package com.pelbero.android.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelbero.android.AppContainer
import com.pelbero.android.ui.screens.ResetPasswordScreen
import com.pelbero.android.ui.state.AuthViewModel
import com.pelbero.android.ui.state.SimpleViewModelFactory

private class ResetPasswordRoute(private val container: AppContainer, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or email key gives an empty string instead of null.
        val email = backStackEntry.arguments?.getString("email").orEmpty()
        val decodedEmail = Uri.decode(email)
        // The factory runs only when no AuthViewModel is already stored for the current owner.
        val viewModel: AuthViewModel = viewModel(factory = SimpleViewModelFactory { AuthViewModel(container) })
        val state by viewModel.state.collectAsState()
        ResetPasswordScreen(
            state = state,
            email = decodedEmail,
            onBack = navController::popBackStack,
            onSubmit = { code, newPassword ->
                viewModel.resetPassword(decodedEmail, code, newPassword) {
                    // Drop the whole reset flow from the back stack once the password is changed
                    navController.navigate("login") { popUpTo("forgot-password") { inclusive = true } }
                }
            }
        )
    }
}

/** The "reset-password/{email}" destination; its body is ResetPasswordRoute, which reads the email from the entry. */
@Composable
internal fun AnimatedContentScope.ResetPasswordScreen(container: AppContainer, controller: NavHostController) {
    // Keyed on both arguments, so the route is rebuilt only if the container or controller
    // changes.
    val route = remember(container, controller) { ResetPasswordRoute(container, controller) }
    route(this, currentBackStackEntry())
}
