/*
 * Keeps an Android foreground service running during a call so the microphone can stay active, and
 * shows the active-call notification while removing any incoming-call notification for the same
 * call. onStartCommand takes the call from the application container's calls state and falls back
 * to the intent's callId extra. It stores that id in companion state, and onDestroy clears it.
 * stateFor reads this shared volatile state so other code can tell whether the service is running
 * for a given call, for another call, or not at all.
 */
package com.pelbero.android.call

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.pelbero.android.ClearChatApplication

class CallForegroundService : Service() {
    override fun onCreate() {
        super.onCreate()
        CallNotifications.createChannels(this)
        serviceRunning = true
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as ClearChatApplication
        val call = app.container.calls.state.value.call
        val peer = if (call?.direction == "OUTGOING") call.callee.displayName else call?.caller?.displayName.orEmpty()
        val notification = CallNotifications.active(this, call?.id.orEmpty(), peer)
        // The notification is built before this check, so with no call in state it carries an
        // empty id and peer; with neither a call nor the extra, startForeground is never called.
        val id = call?.id ?: intent?.getStringExtra(EXTRA_CALL_ID) ?: return START_NOT_STICKY
        CallNotifications.cancelIncoming(this, id, "foreground_service_start")
        activeCallId = id
        // From Android Q a service type is passed, here microphone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(CallNotifications.activeId(id), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(CallNotifications.activeId(id), notification)
        CallDiagnostics.record(this, "foreground_service_started", id, "type=microphone")
        Log.i("ClearChatAlert", "foreground_service_state callId=$id state=ongoing_silent channel=ongoing_audio_calls_silent_v3")
        return START_NOT_STICKY
    }
    override fun onDestroy() {
        val id = activeCallId
        Log.i("ClearChatAlert", "foreground_service_state callId=${id ?: "none"} state=stopped")
        activeCallId = null
        serviceRunning = false
        super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder? = null
    companion object {
        const val EXTRA_CALL_ID = "callId"
        @Volatile private var activeCallId: String? = null
        @Volatile private var serviceRunning = false
        /**
         * The exact id is checked first, so a service running for a different id reports
         * other_call.
         */
        fun stateFor(callId: String): String = if (activeCallId == callId) "ongoing_silent" else if (serviceRunning) "other_call" else "stopped"
    }
}
