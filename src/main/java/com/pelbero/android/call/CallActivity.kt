/*
 * Hosts the call screen for one call id at a time. open reads the id from each launching or new
 * intent, and the Compose content shows the manager's current call only while its id matches. A
 * first effect asks the manager to restore the call when the ids differ, and only after that may a
 * second effect finish the activity because the call is missing. Visibility goes to the manager on
 * start, on stop and whenever a new intent switches ids. CallScreen draws everything from
 * CallUiState and sends each action back through callbacks.
 */
package com.pelbero.android.call

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelbero.android.ClearChatApplication
import com.pelbero.android.R
import com.pelbero.android.network.CallDto
import com.pelbero.android.ui.theme.ClearChatTheme
import kotlinx.coroutines.delay

/**
 * The call screen, opened by the call notifications (also over the lock screen as their
 * full-screen intent) and by the manager; it finishes when its call is gone.
 */
class CallActivity : ComponentActivity() {
    /**
     * This is a getter because the activity's application is not attached yet when fields are
     * initialised.
     */
    private val calls get() = (application as ClearChatApplication).container.calls
    /**
     * This is Compose state, so when open sets it, the screen recomposes and the id-keyed effects
     * restart. If no intent brings a callId it stays null, no call can match, and the screen
     * finishes.
     */
    private var callId by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        open(intent)
        setContent {
            ClearChatTheme {
                val state by calls.state.collectAsState()
                val id = callId
                // Resets to false whenever the id changes, so each new call gets its own restore
                // attempt before the finish check may act.
                var looked by remember(id) { mutableStateOf(false) }
                LaunchedEffect(id) {
                    // Opened from a notification after the process restarted: the call is fetched
                    // before the screen decides it is gone.
                    if (id != null && calls.state.value.call?.id != id) calls.restoreIncomingNow(id, "call_screen")
                    // Set only once the restore step has returned, so until then a missing call
                    // does not close the screen.
                    looked = true
                }
                // The manager holds a single current call, and another call's state is ignored
                // here. For example, state.call with id b while this screen shows a gives null.
                val call = state.call?.takeIf { it.id == id }
                // Keyed on looked and on whether the call is present, so it runs again when the
                // call disappears rather than on every state change.
                LaunchedEffect(looked, call == null) {
                    if (looked && call == null) finish()
                }
                // While the call is missing and finish has not yet taken effect, nothing is drawn.
                if (call != null) {
                    CallScreen(
                        state = state,
                        call = call,
                        canAnswer = canAnswerCall(calls.supported, call.state, call.direction),
                        onAnswer = { calls.answer(call.id, "call_screen") },
                        onHangUp = { calls.hangUp(call.id, "call_screen") },
                        onMute = calls::setMuted,
                        onRoute = calls::selectRoute,
                    )
                }
            }
        }
    }

    /**
     * setIntent keeps getIntent current for later reads. open then moves the screen to the new
     * call id, which restarts the id-keyed effects.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        open(intent)
    }

    override fun onStart() {
        super.onStart()
        // Reports whichever id is known now, which is null before any intent carried one.
        calls.callActivityVisible(callId, true)
    }

    override fun onStop() {
        // Reported before super.onStop, with the id this screen was showing.
        calls.callActivityVisible(callId, false)
        super.onStop()
    }

    /** Reads the extras of CallNotifications.callActivityIntent. */
    private fun open(intent: Intent) {
        // An intent without callId changes nothing, and the current call stays on screen.
        val id = intent.getStringExtra("callId") ?: return
        val autoAccept = intent.getBooleanExtra("autoAccept", false)
        // When the call changes, the old id is reported as not visible before callId moves on.
        // Otherwise no later onStop would ever report the old id.
        if (callId != id) calls.callActivityVisible(callId, false)
        callId = id
        CallDiagnostics.record(this, "call_screen_opened", id, "role=${intent.getStringExtra("role")} autoAccept=$autoAccept")
        // The autoAccept extra answers at once, and the answer is tagged as coming from the
        // notification.
        if (autoAccept) calls.answer(id, "notification")
    }
}

/**
 * Splits the screen into two columns pushed apart: identity, status, timer and error at the top,
 * and the controls at the bottom. An incoming call that is still ringing shows only Decline, plus
 * Answer when allowed. Every other case also shows Mute and Speaker, and route chips when a
 * headset or Bluetooth device is available.
 */
@Composable
private fun CallScreen(
    state: CallUiState,
    call: CallDto,
    canAnswer: Boolean,
    onAnswer: () -> Unit,
    onHangUp: () -> Unit,
    onMute: (Boolean) -> Unit,
    onRoute: (AudioRoute) -> Unit,
) {
    // The direction and state are compared as server strings. CALLING and RINGING both count as
    // ringing, which picks Cancel for outgoing calls and Decline for incoming ones.
    val outgoing = call.direction == "OUTGOING"
    val ringing = call.state == "CALLING" || call.state == "RINGING"
    val connectedAt = state.connectedAtMs
    // Ticks once a second while connectedAtMs is set. The key restarts the loop when the connect
    // time changes, and with null the loop ends and keeps the last value.
    val now by produceState(System.currentTimeMillis(), connectedAt) {
        while (connectedAt != null) {
            value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(48.dp))
                // Shows the other party: the callee on an outgoing call, the caller on an incoming
                // one.
                Text(
                    text = if (outgoing) call.callee.displayName else call.caller.displayName,
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center,
                )
                Text(state.status, modifier = Modifier.padding(top = 8.dp))
                if (connectedAt != null) {
                    // Counts whole seconds since connect, clamped at zero so a connect time later
                    // than now shows 00:00. For example, 125 000 ms gives 125 s, shown as 02:05.
                    // Minutes are not capped, so 3 725 s shows as 62:05.
                    val seconds = ((now - connectedAt) / 1_000).coerceAtLeast(0)
                    Text("%02d:%02d".format(seconds / 60, seconds % 60), modifier = Modifier.padding(top = 4.dp))
                }
                state.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp))
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // These controls are hidden only for an incoming call that is still ringing.
                if (!(ringing && !outgoing)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(onClick = { onMute(!state.muted) }) {
                            Text(if (state.muted) "Unmute" else "Mute")
                        }
                        val speakerOn = state.route == AudioRoute.SPEAKER
                        // offRoute is where the speaker button sends audio when it turns speaker
                        // off: defaultCallRoute chooses among the available routes other than
                        // SPEAKER. It is null when speaker is the only route, and then the button
                        // is disabled while speaker is on.
                        val offRoute = (state.availableRoutes - AudioRoute.SPEAKER)
                            .takeIf { it.isNotEmpty() }
                            ?.let(::defaultCallRoute)
                        OutlinedButton(
                            onClick = { if (speakerOn) offRoute?.let(onRoute) else onRoute(AudioRoute.SPEAKER) },
                            enabled = !speakerOn || offRoute != null,
                        ) {
                            Text(stringResource(if (speakerOn) R.string.speaker_on else R.string.speaker_off))
                        }
                    }
                    // With a headset or Bluetooth device there are more than two places to send
                    // the sound.
                    if (AudioRoute.BLUETOOTH in state.availableRoutes || AudioRoute.WIRED in state.availableRoutes) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The chips follow AudioRoute's declaration order, not the order of
                            // availableRoutes.
                            state.availableRoutes.sortedBy { it.ordinal }.forEach { route ->
                                FilterChip(
                                    selected = state.route == route,
                                    onClick = { onRoute(route) },
                                    label = { Text(route.label()) },
                                )
                            }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(
                        onClick = onHangUp,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) {
                        Text(
                            when {
                                // The incoming case must be tested before the plain ringing one,
                                // or an incoming call would read Cancel.
                                ringing && !outgoing -> stringResource(R.string.decline_call)
                                ringing -> stringResource(R.string.cancel_call)
                                else -> "End call"
                            },
                        )
                    }
                    if (canAnswer) {
                        Button(onClick = onAnswer) { Text(stringResource(R.string.answer_call)) }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Short labels for the route chips. The when has no else branch, so adding an AudioRoute value
 * stops the build until it gets a label.
 */
private fun AudioRoute.label(): String = when (this) {
    AudioRoute.EARPIECE -> "Phone"
    AudioRoute.SPEAKER -> "Speaker"
    AudioRoute.BLUETOOTH -> "Bluetooth"
    AudioRoute.WIRED -> "Headset"
}
