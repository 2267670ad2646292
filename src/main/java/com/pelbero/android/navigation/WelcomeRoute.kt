/*
 * Builds the welcome destination, whose two actions navigate to the "register" and "login" routes
 * by plain string names.
 */
package com.pelbero.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelbero.android.ui.screens.WelcomeScreen

internal class WelcomeRoute(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        WelcomeScreen(
            onRegister = { navController.navigate("register") },
            onLogin = { navController.navigate("login") },
        )
    }
}

/** The "welcome" destination; its body is WelcomeRoute. */
@Composable
internal fun AnimatedContentScope.WelcomeScreen(controller: NavHostController) {
    // remember keyed on the controller keeps one WelcomeRoute per controller across
    // recompositions. with(route) brings the route's AnimatedContentScope extension invoke into
    // scope.
    val route = remember(controller) { WelcomeRoute(controller) }
    with(route) { invoke(currentBackStackEntry()) }
}
