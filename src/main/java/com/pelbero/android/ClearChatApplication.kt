/*
 * Creates the single AppContainer at process start and creates the call and message notification
 * channels. Call diagnostics are installed before the container exists, so they are in place when
 * its init may connect realtime and recover calls. Activity lifecycle callbacks then refresh the
 * connection whenever any activity resumes.
 */
package com.pelbero.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.pelbero.android.call.CallDiagnostics
import com.pelbero.android.call.CallNotifications
import com.pelbero.android.push.MessageNotifications

class ClearChatApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        CallDiagnostics.install(this)
        container = AppContainer(this)
        CallNotifications.createChannels(this)
        MessageNotifications.createChannel(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // The session is checked on every resume; while signed out, resuming does nothing.
                // Otherwise the socket is reconnected, the push token re-registered and the active
                // call reconciled.
                if (container.session.value) {
                    container.realtime.connect()
                    container.pushTokens.registerCurrent()
                    container.calls.reconcileActive("activity_resumed")
                }
            }
            // All lifecycle events other than resume are ignored.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
