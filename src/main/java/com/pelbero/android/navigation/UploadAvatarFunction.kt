/*
 * Adapts a ProfileViewModel into a (PreparedMedia) -> Unit callback that hands each prepared
 * avatar to uploadAvatar.
 */
package com.pelbero.android.navigation

import com.pelbero.android.media.PreparedMedia
import com.pelbero.android.ui.state.ProfileViewModel

internal class UploadAvatarFunction(private val viewModel: ProfileViewModel) : (PreparedMedia) -> Unit {
  override fun invoke(avatar: PreparedMedia) {
    viewModel.uploadAvatar(avatar)
  }
}
