/*
 * Lets a navigation back step be passed wherever a () -> Unit callback is expected.
 */
package com.pelbero.android.navigation

import androidx.navigation.NavHostController

/**
 * Pops the current entry; the Boolean from popBackStack is ignored.
 */
internal class BackReference(
    private val controller: NavHostController,
) : Function0<Unit> {
    override fun invoke() {
        controller.popBackStack()
    }
}
