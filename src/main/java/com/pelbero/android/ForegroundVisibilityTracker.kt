/*
 * Keeps a StateFlow of ForegroundVisibility current by recomputing it on two kinds of event:
 * activity resume and pause callbacks, and the screen off, screen on and user present broadcasts.
 * Every event calls refresh, which combines a count of resumed activities with live reads of the
 * power and keyguard services. The receiver and the lifecycle callbacks are registered in init, so
 * the flow updates from construction onward.
 */
package com.pelbero.android

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PowerManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ForegroundVisibilityTracker(private val application: Application) {
    private val power = application.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val keyguard = application.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    /**
     * power and keyguard must be declared above this line, because snapshot reads them while the
     * object is still being constructed.
     */
    private val mutable = MutableStateFlow(snapshot(resumed = false))
    val state: StateFlow<ForegroundVisibility> = mutable.asStateFlow()
    /**
     * Counting lets several resumed activities keep resumed true until the last one pauses.
     */
    private var resumedActivities = 0

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refresh()
    }

    init {
        application.registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        })
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { resumedActivities++; refresh() }
            // Clamped at zero so that a pause with no counted resume, such as one for an activity
            // resumed before registration, cannot make the count negative.
            override fun onActivityPaused(activity: Activity) { resumedActivities = (resumedActivities - 1).coerceAtLeast(0); refresh() }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /**
     * Each call rereads isInteractive and isKeyguardLocked rather than inferring them from the
     * broadcast action.
     */
    private fun refresh() { mutable.value = snapshot(resumedActivities > 0) }
    private fun snapshot(resumed: Boolean) = ForegroundVisibility(
        resumed = resumed,
        interactive = power.isInteractive,
        unlocked = !keyguard.isKeyguardLocked,
    )
}
