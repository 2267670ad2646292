/*
 * Builds the app's navigation root: it reads the session flag, any pending notification target and
 * the call state from the application container, works out a start route, and hosts every screen
 * in one NavHost. The start route stays null until the profile check for the current session has
 * finished, and nothing below the effects is composed until then. Effects keyed on the session
 * request the notification permission, send a signed-out user back to welcome, and open a chat
 * from a notification once a start route exists. While a call is in a non-terminal state, a
 * tappable banner sits above the NavHost. The small helpers find the hosting Activity, expose the
 * current back-stack entry to screens, open the chats list, and make the pure start-route
 * decision.
 */
package com.pelbero.android.navigation

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.pelbero.android.ClearChatApplication
import com.pelbero.android.call.isTerminalCallState
import com.pelbero.android.data.AppResult
import com.pelbero.android.ui.screens.CallDiagnosticsScreen

/** Walks the ContextWrapper chain up to the hosting Activity, or returns null if there is none. */
internal fun Context.findActivity(): Activity? {
    var current = this
    // Each wrapper's baseContext is one layer further in, so the loop stops at the first Activity
    // it meets or returns null at the first context that is not a wrapper.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * The back-stack entry of the destination being composed. NavHost provides each destination's entry
 * as the owner of its view models, so a route reads its arguments from it without AppNavigation
 * passing it.
 */
@Composable
internal fun currentBackStackEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

internal fun openChats(navController: NavHostController) = navController.navigate("chats") {
    // Removes welcome and any login or register screens above it, or the username setup a
    // session started on, so Back from chats leaves the app instead of reopening auth.
    popUpTo(navController.graph.id) { inclusive = true }
}

/** Only an explicitly unfinalized username leads to choose-id; an unknown profile state
 * (null) keeps a valid session on the chats screen. */
fun startupRouteFor(
    hasSession: Boolean,
    usernameFinalized: Boolean?,
    sessionStillValid: Boolean = hasSession
): String = when {
    // A session that has ended by the time the profile check finishes also lands here. For
    // example, startupRouteFor(true, true, false) gives "welcome".
    !hasSession || !sessionStillValid -> "welcome"
    // Only false selects choose-id. For example, startupRouteFor(true, null) and
    // startupRouteFor(true, true) both give "chats".
    usernameFinalized == false -> "choose-id"
    else -> "chats"
}

/**
 * A caller may pass its own controller; otherwise one is remembered here. The application context
 * must be a ClearChatApplication, or the cast below throws.
 */
@Composable
fun ClearChatApp(controller: NavHostController = rememberNavController()) {
    val context = LocalContext.current
    val container = (context.applicationContext as ClearChatApplication).container
    val hasSession by container.session.collectAsState()
    val notificationTarget by container.notificationTarget.collectAsState()
    val callSession by container.calls.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on hasSession, so each session change resets this to null and hides the NavHost until
    // the effect at 114 sets a new route.
    var startupRoute by remember(hasSession) { mutableStateOf<String?>(null) }
    // The callback is empty, so the user's answer to the permission request is not acted on here.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    LaunchedEffect(hasSession) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so older devices
        // skip the request. It is launched each time the session becomes true.
        if (hasSession && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Waits for a start route, so the NavHost and its graph exist before navigating. It then calls
    // notificationOpened on the container after moving to the chat.
    LaunchedEffect(notificationTarget, hasSession, startupRoute) {
        val target = notificationTarget
        if (target != null && hasSession && startupRoute != null) {
            // The fourth argument, the avatar version, is passed as null for a chat opened from a
            // notification.
            controller.navigate(Routes.chat(target.conversationId, target.senderId, target.senderName, null))
            container.notificationOpened()
        }
    }

    LaunchedEffect(hasSession) {
        if (!hasSession) {
            startupRoute = "welcome"
        } else {
            // The profile decides whether a username still has to be chosen.
            val usernameFinalized = when (val result = container.repository.profile()) {
                is AppResult.Success -> result.value.usernameFinalized
                else -> null
            }
            // The session value is read again after the suspending profile call, so a session that
            // ended meanwhile gives welcome.
            startupRoute = startupRouteFor(hasSession, usernameFinalized, container.session.value)
        }
    }

    LaunchedEffect(hasSession) {
        // If there is no current destination yet, as on first launch before the NavHost has
        // composed, nothing is done.
        val currentRoute = controller.currentDestination?.route ?: return@LaunchedEffect
        val publicRoutes = setOf("welcome", "login", "register")
        if (!hasSession && currentRoute !in publicRoutes) {
            // popUpTo(0) with inclusive clears the whole back stack, so Back cannot return to a
            // signed-in screen.
            controller.navigate("welcome") { popUpTo(0) { inclusive = true } }
        }
    }

    // Returning here skips the banner and the NavHost until a start route has been decided.
    val route = startupRoute ?: return

    Column {
        // Calls in a terminal state are dropped, so the banner disappears as soon as the call
        // ends.
        val activeCall = callSession.call?.takeUnless { isTerminalCallState(it.state) }
        if (hasSession && activeCall != null) {
            // For example, state RINGING with direction INCOMING gives "Incoming call", any other
            // direction gives "Call ringing", and any other non-terminal state such as an unlisted
            // one gives "Call in progress".
            val label = when {
                activeCall.state == "CONNECTING" -> "Call connecting · Tap to return"
                activeCall.state == "CALLING" || activeCall.state == "RINGING" ->
                    if (activeCall.direction == "INCOMING") "Incoming call · Tap to return" else "Call ringing · Tap to return"
                else -> "Call in progress · Tap to return"
            }
            // Banner that leads back to the ongoing call.
            Column(
                modifier = Modifier.windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
                )
            ) {
                // The surrounding column pads only the top and sides for system bars, so the
                // banner clears the status bar and the bottom is left to the NavHost.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            container.calls.returnToCurrentCall()
                        },
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon has a null content description because the text label next to
                        // it carries the meaning.
                        Icon(
                            Icons.Rounded.Call,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            label,
                            modifier = Modifier.padding(start = 10.dp),
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                }
            }
        }
        // weight(1f) gives the NavHost all the height the banner leaves over. Its start
        // destination is fixed when it first composes with the decided route.
        NavHost(
            navController = controller,
            startDestination = route,
            modifier = Modifier.weight(1f)
        ) {
            composable("welcome") {
                WelcomeScreen(controller)
            }
            composable("register") {
                RegisterScreen(container = container, controller = controller)
            }
            composable("login") {
                LoginScreen(container = container, scope = scope, controller = controller)
            }
            composable("forgot-password") {
                ForgotPasswordScreen(container = container, controller = controller)
            }
            // The email path segment is declared as a string argument on this destination's
            // back-stack entry.
            composable(
                "reset-password/{email}",
                arguments = listOf(navArgument("email") { type = NavType.StringType })
            ) {
                ResetPasswordScreen(container = container, controller = controller)
            }
            composable("choose-id") {
                ChooseIdScreen(container = container, controller = controller)
            }
            composable("chats") {
                ChatsScreen(container = container, controller = controller)
            }
            composable("search") {
                SearchScreen(container = container, controller = controller)
            }
            composable("requests") {
                RequestsScreen(container = container, controller = controller)
            }
            // All four segments are strings, so the avatar version is carried as text like the
            // identifiers and the name.
            composable(
                "chat/{conversationId}/{userId}/{name}/{avatarVersion}",
                arguments = listOf(
                    navArgument("conversationId") { type = NavType.StringType },
                    navArgument("userId") { type = NavType.StringType },
                    navArgument("name") { type = NavType.StringType },
                    navArgument("avatarVersion") { type = NavType.StringType }
                )
            ) {
                ChatScreen(container = container, controller = controller)
            }
            composable("profile") {
                ProfileScreen(
                    container = container,
                    controller = controller,
                    context = context,
                    scope = scope
                )
            }
            composable(Routes.CallDiagnostics) {
                // remember(controller) keeps a single PopBackStackReference per controller, so
                // onBack stays the same object across recompositions.
                CallDiagnosticsScreen(onBack = remember(controller) { PopBackStackReference(controller) })
            }
        }
    }
}
