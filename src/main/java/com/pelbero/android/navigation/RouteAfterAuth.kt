/*
 * Picks the post-sign-in destination from the profile: choose-id for an unfinalized username,
 * chats otherwise.
 */
package com.pelbero.android.navigation

import androidx.navigation.NavHostController
import com.pelbero.android.AppContainer
import com.pelbero.android.data.AppResult

internal suspend fun routeAfterAuth(container: AppContainer, navController: NavHostController) {
    val profile = container.repository.profile()
    // A failed profile fetch also falls through to openChats.
    if (profile is AppResult.Success && !profile.value.usernameFinalized) {
        navController.navigate("choose-id")
    } else {
        openChats(navController)
    }
}
