/*
 * Runs a foreground service that shows the incoming call notification and plays the ringtone
 * through CallTones. Callers use the companion's start and stop. start records the call id in a
 * shared volatile field before asking the system to start the service, and onStartCommand and
 * onDestroy read and clear that same field. stop acts only for the recorded call id, and
 * destroying the service stops the ringtone for that id.
 */
package com.pelbero.android.call

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat

class IncomingCallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        CallNotifications.createChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent without a call id returns without going foreground or starting the tone.
        val callId = intent?.getStringExtra(EXTRA_CALL_ID) ?: return START_NOT_STICKY
        val callerName = intent.getStringExtra(EXTRA_CALLER_NAME) ?: "Parlex"
        val foregroundPresentation = intent.getBooleanExtra(EXTRA_FOREGROUND_PRESENTATION, false)
        // Overwrites any earlier id, so a later incoming call replaces the one that stop and
        // onDestroy act on.
        activeCallId = callId
        val notificationId = CallNotifications.incomingId(callId)
        startForeground(
            notificationId,
            CallNotifications.incoming(this, callId, callerName, foregroundPresentation),
        )
        // The result is only recorded; if the tone fails, the service still runs with its
        // notification.
        val toneStarted = CallTones.startIncoming(this, callId)
        CallDiagnostics.record(this, "ringing_service_started", callId, "toneStarted=$toneStarted")
        Log.i(
            "ClearChatAlert",
            "incoming_notification_displayed callId=$callId owner=ringing_service channel=incoming_audio_calls_v6",
        )
        // Not sticky, so the system does not recreate the service with a null intent after killing
        // it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Uses the recorded id, which matches the owner that startIncoming set for this call.
        activeCallId?.let { callId -> CallTones.stopIncoming(this, callId, "ringing_service_destroyed") }
        activeCallId = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_CALL_ID = "callId"
        private const val EXTRA_CALLER_NAME = "callerName"
        private const val EXTRA_FOREGROUND_PRESENTATION = "foregroundPresentation"

        /**
         * Volatile so that writes from companion callers are visible to the service callbacks.
         */
        @Volatile
        private var activeCallId: String? = null

        fun start(
            context: Context,
            callId: String,
            callerName: String,
            foregroundPresentation: Boolean = false,
        ) {
            // Recorded here as well, so a stop that comes before onStartCommand has run still
            // stops the service.
            activeCallId = callId
            ContextCompat.startForegroundService(
                context,
                Intent(context, IncomingCallService::class.java)
                    .putExtra(EXTRA_CALL_ID, callId)
                    .putExtra(EXTRA_CALLER_NAME, callerName)
                    .putExtra(EXTRA_FOREGROUND_PRESENTATION, foregroundPresentation),
            )
        }

        fun stop(context: Context, callId: String, reason: String) {
            // A stop for a call that is not the recorded one is ignored, so ending an older call
            // does not silence a newer one.
            if (activeCallId != callId) return
            CallDiagnostics.record(context, "ringing_service_stop", callId, "reason=$reason")
            // Stopping the service leads to onDestroy, which stops the ringtone.
            context.stopService(Intent(context, IncomingCallService::class.java))
        }
    }
}
