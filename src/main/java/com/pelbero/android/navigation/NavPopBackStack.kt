/*
 * Wraps NavHostController.popBackStack as a () -> Unit and drops the Boolean result that
 * popBackStack returns.
 */
package com.pelbero.android.navigation

import androidx.navigation.NavHostController

internal class NavPopBackStack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
