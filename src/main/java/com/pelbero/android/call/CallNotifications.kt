/*
 * Presents, builds and cancels call notifications. The ids and request codes it uses are all
 * derived from the call id. showIncoming checks the app's visibility state. If the app is resumed,
 * interactive and unlocked, it opens the call activity directly and starts IncomingCallService in
 * quiet mode. After 1.5 s it starts the service again in alerting mode if the screen did not
 * appear. Otherwise it needs notifications to be enabled and starts the service in alerting mode.
 * cancelIncoming cancels every known id and tag pair, then stops tones and the service.
 */
package com.pelbero.android.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.pelbero.android.ClearChatApplication
import com.pelbero.android.R
import com.pelbero.android.network.CallDto

object CallNotifications {
    /**
     * Android fixes a channel's importance, sound and vibration once the channel is created, so
     * these are the ids whose settings createChannels actually controls.
     */
    const val CHANNEL_INCOMING = "incoming_audio_calls_v6"
    const val CHANNEL_ACTIVE = "ongoing_audio_calls_silent_v3"
    const val CHANNEL_INCOMING_FOREGROUND = "incoming_audio_calls_foreground_v1"
    private const val LOG_TAG = "ClearChatAlert"

    internal val LEGACY_INCOMING_CHANNELS = setOf(
        "incoming_audio_calls",
        "incoming_audio_calls_v1",
        "incoming_audio_calls_v2",
        "incoming_audio_calls_v3",
        "incoming_audio_calls_v4",
        "incoming_audio_calls_v5"
    )
    /**
     * Fixed ids that cancelIncoming cancels alongside the per-call ids. 0x41000000 equals
     * incomingId's prefix with all hash bits zero.
     */
    private val LEGACY_FIXED_IDS = intArrayOf(41, 4100, 4101, 0x41000000)

    /**
     * Re-creating an existing channel only updates its name and description, so showIncoming can
     * call this on every incoming call without resetting user-changed settings.
     */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)

        // High importance allows heads-up display. The channel has no sound, so its only alert is
        // vibration.
        val incoming = NotificationChannel(
            CHANNEL_INCOMING,
            "Incoming calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming Charlo voice calls"
            enableVibration(true)
            // Delay 0 ms, vibrate 500 ms, pause 300 ms, vibrate 500 ms.
            vibrationPattern = longArrayOf(0, 500, 300, 500)
            setSound(null, null)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(incoming)

        // Used with foregroundPresentation true. Low importance keeps the service's required
        // notification from alerting while the call screen is already showing.
        val incomingForeground = NotificationChannel(
            CHANNEL_INCOMING_FOREGROUND,
            "Incoming calls while Charlo is open",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Quiet required service status while the Charlo call screen is visible"
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(incomingForeground)

        val active = NotificationChannel(
            CHANNEL_ACTIVE,
            "Ongoing calls",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Silent ongoing Charlo calls"
            setSound(null, null)
            enableVibration(false)
            vibrationPattern = longArrayOf(0)
        }
        manager.createNotificationChannel(active)
    }

    /**
     * Returns false only on the background path, when notifications are disabled or the service
     * fails to start. The visible-app path returns true even if its fallback start fails.
     */
    fun showIncoming(context: Context, call: CallDto): Boolean {
        createChannels(context)
        (context.applicationContext as? ClearChatApplication)
            ?.container
            ?.foregroundVisibility
            ?.state
            ?.value
            ?.let { visibility ->
                if (visibility.resumed && visibility.interactive && visibility.unlocked) {
                    // Any throw from startActivity, the first service start or posting the delayed
                    // check ends up in openError.
                    val openError = runCatching {
                        context.startActivity(
                            callActivityIntent(context, call.id, autoAccept = false)
                                .addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                )
                        )
                        // foregroundPresentation true makes incoming() pick the quiet channel and
                        // pass a non-high-priority full-screen intent.
                        IncomingCallService.start(
                            context = context,
                            callId = call.id,
                            callerName = call.caller.displayName,
                            foregroundPresentation = true
                        )
                        // If the call screen did not come up, fall back to the full alert.
                        Handler(Looper.getMainLooper()).postDelayed({
                            // Runs on the main looper 1500 ms later. If the calls state is absent,
                            // currentCall is null and the check does nothing.
                            val currentCall = (context.applicationContext as? ClearChatApplication)
                                ?.container
                                ?.calls
                                ?.state
                                ?.value
                                ?.call
                            val activeCallManager = (context.applicationContext as? ClearChatApplication)
                                ?.container
                                ?.calls
                            // The alert is restored only for this same call, while it is not
                            // terminal. A null visibility answer counts as not visible, because of
                            // != true.
                            if (
                                currentCall?.id == call.id &&
                                !isTerminalCallState(currentCall.state) &&
                                activeCallManager?.isCallActivityVisible(call.id) != true
                            ) {
                                Log.w(
                                    LOG_TAG,
                                    "incoming_activity_not_visible callId=${call.id}; restoring_alert=true"
                                )
                                // Starting again with foregroundPresentation false switches the
                                // service to the alerting channel. A failure here is dropped
                                // without logging.
                                runCatching {
                                    IncomingCallService.start(
                                        context = context,
                                        callId = call.id,
                                        callerName = call.caller.displayName,
                                        foregroundPresentation = false
                                    )
                                }
                            }
                        }, 1_500L)
                    }.exceptionOrNull()
                    // Returning here leaves the posted check pending; it runs later regardless.
                    if (openError == null) {
                        return true
                    }
                    Log.w(
                        LOG_TAG,
                        "incoming_activity_failed callId=${call.id} type=${openError.javaClass.simpleName}"
                    )
                    // Fallback after the activity could not be opened. Its result does not change
                    // the true returned below.
                    runCatching {
                        IncomingCallService.start(
                            context = context,
                            callId = call.id,
                            callerName = call.caller.displayName,
                            foregroundPresentation = false
                        )
                    }.onFailure { startError ->
                        Log.w(
                            LOG_TAG,
                            "incoming_fallback_failed callId=${call.id} type=${startError.javaClass.simpleName}"
                        )
                    }
                    return true
                }
            }
        // Only the background path checks this; the visible-app path above skips it.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Log.w(LOG_TAG, "notification_permission_denied callId=${call.id}")
            // Tones are stopped before reporting failure, so nothing keeps ringing without a
            // notification.
            CallTones.stopIncoming(context, call.id, "notification_permission_denied")
            return false
        }
        // isSuccess turns the service start into the Boolean result; a failure also stops tones.
        return runCatching {
            IncomingCallService.start(
                context = context,
                callId = call.id,
                callerName = call.caller.displayName,
                foregroundPresentation = false
            )
        }.onFailure { error ->
            Log.w(
                LOG_TAG,
                "incoming_notification_failed callId=${call.id} type=${error.javaClass.simpleName}"
            )
            CallTones.stopIncoming(context, call.id, "notification_failed")
        }.isSuccess
    }

    internal fun incoming(
        context: Context,
        callId: String,
        callerName: String,
        foregroundPresentation: Boolean = false
    ): Notification {
        // One PendingIntent serves both the full-screen launch and a tap on the notification body.
        val open = activityIntent(context, callId, autoAccept = false)
        return NotificationCompat.Builder(
            context,
            if (foregroundPresentation) CHANNEL_INCOMING_FOREGROUND else CHANNEL_INCOMING
        )
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(callerName)
            .setContentText("Incoming voice call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(open, !foregroundPresentation)
            .setContentIntent(open)
            .addAction(
                0,
                "Decline",
                actionIntent(context, callId, "decline")
            )
            .addAction(
                0,
                "Accept",
                activityIntent(context, callId, autoAccept = true)
            )
            .build()
    }

    /**
     * Silent ongoing notification. Tapping reopens the call in view mode, and "End call" sends the
     * "end" broadcast action.
     */
    fun active(context: Context, callId: String, name: String): Notification {
        return NotificationCompat.Builder(context, CHANNEL_ACTIVE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Voice call with $name")
            .setContentText("Tap to return to the call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setVibrate(longArrayOf(0))
            .setOngoing(true)
            .setContentIntent(activityIntent(context, callId, autoAccept = false))
            .addAction(0, "End call", actionIntent(context, callId, "end"))
            .build()
    }

    fun cancelIncoming(
        context: Context,
        callId: String,
        reason: String
    ) {
        val manager = NotificationManagerCompat.from(context)
        // Sweep every id/tag combination used by current and older builds.
        val identifiers = (
            LEGACY_FIXED_IDS.toList() +
                incomingId(callId) +
                legacyIncomingId(callId)
        ).distinct()
        val tags = listOf<String?>(
            null,
            incomingTag(callId),
            callId,
            "incoming_call",
            "incoming_call_$callId"
        ).distinct()
        identifiers.forEach { id ->
            tags.forEach { tag ->
                runCatching {
                    if (tag == null) {
                        manager.cancel(id)
                    } else {
                        manager.cancel(tag, id)
                    }
                }
                Log.i(
                    LOG_TAG,
                    "notification_cancel_attempt callId=$callId reason=$reason " +
                        "tag=${tag ?: "<none>"} id=$id"
                )
            }
        }
        // Tones and the service are stopped after the notifications are cancelled, using the same
        // reason string.
        CallTones.stopIncoming(context, callId, reason)
        IncomingCallService.stop(context, callId, reason)
    }

    fun cancelActive(context: Context, callId: String) {
        // Cancels by id only, with no tag.
        NotificationManagerCompat.from(context).cancel(activeId(callId))
    }

    fun cancelCall(context: Context, callId: String) {
        // Incoming cleanup runs first with reason "cancel_call", then the ongoing notification is
        // removed.
        cancelIncoming(context, callId, "cancel_call")
        cancelActive(context, callId)
    }

    internal fun incomingTag(callId: String): String = "incoming:$callId"

    /**
     * Keeps the low 20 bits of the hash and ORs in the prefix. For example, hash 0x12345678 gives
     * 0x45678, and the result is 0x41045678. The mask clears the sign bit, so a negative hash
     * still gives a positive id. Two calls whose low 20 bits match share an id.
     */
    internal fun incomingId(callId: String): Int {
        return 0x41000000 or (callId.hashCode() and 0x000FFFFF)
    }

    /**
     * Same masking as incomingId with prefix 0x40000000, so the two ids for one call never match.
     */
    internal fun legacyIncomingId(callId: String): Int {
        return 0x40000000 or (callId.hashCode() and 0x000FFFFF)
    }

    /**
     * Prefix 0x42000000 keeps the ongoing notification's id apart from both incoming ids for the
     * same call.
     */
    internal fun activeId(callId: String): Int {
        return 0x42000000 or (callId.hashCode() and 0x000FFFFF)
    }

    /**
     * For example, "abc" with "decline" hashes "abc:decline". Different actions on one call get
     * different codes, which keeps their PendingIntents apart.
     */
    internal fun requestCode(callId: String, action: String): Int {
        return "$callId:$action".hashCode()
    }

    private fun activityIntent(
        context: Context,
        callId: String,
        autoAccept: Boolean
    ): PendingIntent {
        // FLAG_CANCEL_CURRENT replaces any matching earlier PendingIntent, so old ones stop
        // working. FLAG_IMMUTABLE stops the receiver from changing the intent.
        return PendingIntent.getActivity(
            context,
            requestCode(callId, if (autoAccept) "activity_accept" else "activity_view"),
            callActivityIntent(context, callId, autoAccept),
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    internal fun callActivityIntent(
        context: Context,
        callId: String,
        autoAccept: Boolean
    ): Intent {
        // PendingIntent matching ignores extras, so the data URI ending in accept or view keeps
        // the two launch intents distinct.
        return Intent(context, CallActivity::class.java)
            .setData(
                Uri.parse(
                    "clearchat://call/$callId/${if (autoAccept) "accept" else "view"}"
                )
            )
            .putExtra("callId", callId)
            .putExtra("autoAccept", autoAccept)
            .putExtra("role", "callee")
            .addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
    }

    private fun actionIntent(
        context: Context,
        callId: String,
        action: String
    ): PendingIntent {
        // The action is upper-cased into the intent action, for example "decline" becomes
        // com.pelbero.android.call.DECLINE. The raw action is also sent as an extra and in the
        // data URI.
        return PendingIntent.getBroadcast(
            context,
            requestCode(callId, action),
            Intent(context, CallActionReceiver::class.java)
                .setAction("com.pelbero.android.call.${action.uppercase()}")
                .setData(Uri.parse("clearchat://call/$callId/$action"))
                .putExtra("callId", callId)
                .putExtra("action", action),
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
