/*
 * Exposes the view model's Google-link cancellation as a plain no-argument callback object.
 */
package com.pelbero.android.navigation

import com.pelbero.android.ui.state.AuthViewModel

internal class CancelGoogleLinkAction(private val viewModel: AuthViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelGoogleLink()
    }
}
