/*
 * Builds the profile destination as a composable route object that gets a ProfileViewModel through
 * a factory, collects its state and wires each screen callback to a view model method or a
 * navigation action. Google reauthentication before account deletion runs on the passed coroutine
 * scope: it fetches an ID token from the credential picker and hands it to the view model.
 * ProfileScreen keeps one route object per set of inputs and invokes it with the current back
 * stack entry.
 */
package com.pelbero.android.navigation

import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pelbero.android.AppContainer
import com.pelbero.android.auth.GoogleCredentialSignIn
import com.pelbero.android.auth.logGoogleCredentialFailure
import com.pelbero.android.ui.screens.ConnectedProfileScreen
import com.pelbero.android.ui.state.ProfileViewModel
import com.pelbero.android.ui.state.SimpleViewModelFactory

import androidx.credentials.exceptions.GetCredentialCancellationException

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileRouteContent(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val context: Context,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Remembering the lambda keeps the same creator across recompositions for one container;
        // the view model library only calls the factory when no ProfileViewModel exists yet for
        // this owner.
        val createViewModel = remember(container) { { ProfileViewModel(container) } }
        val viewModel: ProfileViewModel = viewModel(factory = SimpleViewModelFactory(createViewModel))
        val profileState by viewModel.state.collectAsState()
        // A missing token becomes an empty string, so the screen always receives a non-null value.
        val accessToken = container.repository.accessToken.orEmpty()
        ConnectedProfileScreen(
            state = profileState,
            accessToken = accessToken,
            onBack = navController::popBackStack,
            darkMode = container.darkMode,
            // Editing the name drops the last save's message; there is no email change to send.
            onDisplayNameChange = { viewModel.clearStatus() },
            onCheckUsername = remember(viewModel) { CheckUsernameFunction(viewModel) },
            onSaveProfile = viewModel::updateProfile,
            onUploadAvatar = remember(viewModel) { UploadAvatarFunction(viewModel) },
            onClearStatus = viewModel::clearStatus,
            onOpenCallDiagnostics = { navController.navigate(Routes.CallDiagnostics) },
            onLogout = viewModel::logout,
            onReauthenticateDeleteGoogle = { success ->
                val activity = context.findActivity()
                if (activity != null) {
                    // When no activity can be found from the context, the callback does nothing at
                    // all.
                    scope.launch {
                        try {
                            val token = GoogleCredentialSignIn(activity).getIdToken()
                            viewModel.reauthenticateDeletionGoogle(token, success)
                        } catch (_: GetCredentialCancellationException) {
                            // The user dismissed the credential picker; nothing to report.
                        } catch (e: CancellationException) {
                            // Rethrowing keeps coroutine cancellation working; without this branch
                            // the generic Exception catch below would swallow it.
                            throw e
                        } catch (e: Exception) {
                            // Failures are only logged: the view model is not called and the
                            // success callback never runs.
                            logGoogleCredentialFailure(e)
                        }
                    }
                }
            },
            onReauthenticateDelete = viewModel::reauthenticateDeletion,
            onDeleteAccount = viewModel::deleteAccount,
        )
    }
}

/** The "profile" destination; its body is ProfileRouteContent. */
@Composable
internal fun AnimatedContentScope.ProfileScreen(
    container: AppContainer,
    controller: NavHostController,
    context: Context,
    scope: CoroutineScope,
) {
    // Keyed on all four inputs, so a new route object is built only when one of them changes.
    val route = remember(container, controller, context, scope) { ProfileRouteContent(container, controller, context, scope) }
    route(this, currentBackStackEntry())
}
