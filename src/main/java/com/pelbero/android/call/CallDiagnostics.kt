/*
 * Keeps a size-bounded text log of call lifecycle events in the app's files directory and mirrors
 * each line to Logcat. record stamps each line with time, app version, SDK level, call id and
 * process importance, and append writes it and trims the file once it passes MAX_BYTES. install
 * chains a crash handler that records uncaught exceptions, and on Android 11 and newer it also
 * logs why the previous process ended. record and clear are synchronized on the object, while read
 * is not.
 */
package com.pelbero.android.call

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import com.pelbero.android.BuildConfig
import java.io.File
import java.time.Instant

object CallDiagnostics {
    private const val MAX_BYTES = 96 * 1024
    private const val MAX_DETAIL = 600
    private const val FILE_NAME = "call-diagnostics.txt"

    @Synchronized
    fun record(context: Context, event: String, callId: String? = null, detail: String = "") {
        // getMyMemoryState fills the passed info object, so importance records how visible the
        // process was when the event happened.
        val importance = ActivityManager.RunningAppProcessInfo()
            .also(ActivityManager::getMyMemoryState).importance
        val line = buildString {
            append(Instant.now())
            append(" version=").append(BuildConfig.VERSION_NAME)
            append(" sdk=").append(Build.VERSION.SDK_INT)
            append(" event=").append(event)
            append(" callId=").append(callId ?: "none")
            append(" processImportance=").append(importance)
            // Detail is cut to MAX_DETAIL characters, and blank detail is left out.
            if (detail.isNotBlank()) append(" ").append(detail.take(MAX_DETAIL))
        }
        Log.i("ClearChatLifecycle", line)
        append(context, line)
    }

    fun read(context: Context): String = file(context).takeIf(File::isFile)?.readText().orEmpty()

    @Synchronized
    fun clear(context: Context) {
        file(context).delete()
    }

    private fun append(context: Context, text: String) {
        val file = file(context).apply { parentFile?.mkdirs() }
        file.appendText(text + "\n")
        // Past 98,304 bytes the file is rewritten as a "[rotated]" marker followed by its last
        // MAX_BYTES characters, so the oldest lines go first.
        if (file.length() > MAX_BYTES) {
            file.writeText("[rotated]\n" + file.readText().takeLast(MAX_BYTES))
        }
    }

    private fun file(context: Context): File = File(context.applicationContext.filesDir, FILE_NAME)

    fun install(application: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            val stack = Log.getStackTraceString(error).take(12_000)
            // Wrapped so a failure while logging still passes the crash on to the previous
            // handler.
            runCatching {
                record(
                    application,
                    "uncaught_exception",
                    detail = "thread=${thread.name.take(32)} type=${error::class.java.name.take(120)} message=${error.message.orEmpty().take(500)} stack=$stack",
                )
            }
            // Passing the crash on keeps the platform's usual crash handling.
            previous?.uncaughtException(thread, error)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val manager = application.getSystemService(ActivityManager::class.java)
            // A limit of 0 asks for every recorded exit. The list is newest first, so firstOrNull
            // takes the most recent exit, which is logged each time install runs.
            manager.getHistoricalProcessExitReasons(application.packageName, Process.myUid(), 0)
                .firstOrNull()
                ?.let { exit ->
                    record(
                        application,
                        "previous_process_exit",
                        detail = "reason=${exit.reason} status=${exit.status} importance=${exit.importance}",
                    )
                }
        }
    }
}
