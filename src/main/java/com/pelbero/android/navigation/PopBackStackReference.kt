package com.pelbero.android.navigation

import androidx.navigation.NavHostController

/** Navigates back to the previous screen in the back stack. */
internal class PopBackStackReference(private val navController: NavHostController) : Function0<Unit> {
    /**
     * Discards popBackStack's Boolean, so callers never learn whether anything was popped.
     */
    override fun invoke() {
        navController.popBackStack()
    }
}
