/*
 * Wraps a NavHostController as a () -> Unit callback, discarding the Boolean that popBackStack
 * returns.
 */
package com.pelbero.android.navigation

import androidx.navigation.NavHostController

internal class PopBackStackFunction(private val navController: NavHostController) : () -> Unit {
  override fun invoke() = Unit.also { navController.popBackStack() }
}
