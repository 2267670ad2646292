/*
 * Packages popping the controller's back stack as a no-argument callback.
 */
package com.pelbero.android.navigation

import androidx.navigation.NavHostController

internal class PopBackStackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
