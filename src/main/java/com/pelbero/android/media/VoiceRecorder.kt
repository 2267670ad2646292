/*
 * Records microphone audio into an AAC .m4a temp file in the app cache, holding at most one
 * MediaRecorder at a time. start() cancels any earlier session, then configures and starts a new
 * recorder and keeps it with its file and start time. stop() and cancel() both release that
 * recorder and clear this shared state. stop() returns the file with its elapsed milliseconds,
 * while cancel() deletes the file.
 */
package com.pelbero.android.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var output: File? = null
    private var startedAt = 0L

    val isRecording: Boolean get() = recorder != null

    fun start(onMaximumReached: () -> Unit): File {
        // Releases any earlier recorder still running and deletes its file, so only one recording
        // runs at a time. A stopped recording's file belongs to whoever stop() returned it to.
        cancel()
        val file = File.createTempFile("voice-", ".m4a", context.cacheDir)
        output = file
        // Android 12 (S) and later use the constructor that takes a Context; older releases have
        // only the no-argument one.
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        next.setAudioSource(MediaRecorder.AudioSource.MIC)
        next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        next.setAudioEncodingBitRate(64_000)
        next.setAudioSamplingRate(44_100)
        // 120_000 ms is two minutes; reaching it fires the info listener below.
        next.setMaxDuration(120_000)
        next.setOutputFile(file.absolutePath)
        next.setOnInfoListener { _, what, _ ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) onMaximumReached()
        }
        try {
            next.prepare()
            next.start()
        } catch (error: Exception) {
            // The recorder that failed to start is released here; recorder stays null, so
            // isRecording remains false.
            next.release()
            throw error
        }
        recorder = next
        startedAt = SystemClock.elapsedRealtime()
        return file
    }

    fun stop(): Pair<File, Int>? {
        val active = recorder ?: return null
        // Wall-clock time since start(), for example 1_500 ms after a one-and-a-half-second take.
        val duration = (SystemClock.elapsedRealtime() - startedAt).toInt()
        return try {
            active.stop()
            output?.let { it to duration }
        } catch (_: RuntimeException) {
            output?.delete()
            null
        } finally {
            active.reset()
            active.release()
            recorder = null
            output = null
        }
    }

    fun cancel() {
        recorder?.let {
            runCatching { it.stop() }
            it.reset()
            it.release()
        }
        recorder = null
        output?.delete()
        output = null
    }
}
