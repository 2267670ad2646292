/*
 * Turns a broadcast from a notification button into a hang-up on the app's call manager, tagged
 * with notification_ plus the action extra. A broadcast without a callId extra is dropped.
 */
package com.pelbero.android.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelbero.android.ClearChatApplication

/**
 * The Decline and End call buttons of the call notifications; the manager picks decline, cancel or
 * end by the call's state.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val callId = intent.getStringExtra("callId") ?: return
        (context.applicationContext as ClearChatApplication).container.calls
            .hangUp(callId, "notification_${intent.getStringExtra("action").orEmpty()}")
    }
}
