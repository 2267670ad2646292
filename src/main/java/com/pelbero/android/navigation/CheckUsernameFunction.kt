/*
 * Adapts a ProfileViewModel into a (String) -> Unit callback that forwards each username to
 * checkUsername.
 */
package com.pelbero.android.navigation

import com.pelbero.android.ui.state.ProfileViewModel

internal class CheckUsernameFunction(private val viewModel: ProfileViewModel) : (String) -> Unit {
  override fun invoke(username: String) = viewModel.checkUsername(username)
}
