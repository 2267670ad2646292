/*
 * Plays two independent call sounds under one lock: a synthesized, looping progress tone for
 * outgoing calls and the default system ringtone for incoming calls. An outgoing tone is rendered
 * once as a PCM buffer covering one cadence period and loaded into a static AudioTrack that loops
 * forever. Starting a different tone releases the current track first, so at most one track exists
 * at a time. The incoming ringtone is tied to an owning call id, so only a stop with that same id
 * releases the player. Any stopIncoming call cancels the vibrator. stopAll clears both sounds for
 * a call.
 */
package com.pelbero.android.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import kotlin.math.sin

internal object CallTones {
    /**
     * Sample rate in Hz, used both to synthesize the samples and to configure the track; durations
     * in ms are converted to samples by multiplying by it and dividing by 1000.
     */
    private const val SAMPLE_RATE = 16_000
    private var ringtone: MediaPlayer? = null

    /**
     * Kept paired with outgoingProgress, which is set only when this track was built and started.
     */
    private var outgoingTrack: AudioTrack? = null
    private var outgoingProgress: OutgoingProgress? = null
    /**
     * Call id whose ringtone is playing; it is set only after playback has started.
     */
    private var incomingOwner: String? = null

    @Synchronized
    fun startCalling() = startOutgoingProgress(OutgoingProgress.CALLING)

    @Synchronized
    fun startRingback() = startOutgoingProgress(OutgoingProgress.RINGBACK)

    @Synchronized
    fun stopOutgoingProgress() {
        // Each step is guarded on its own, so if pause or flush throws, release still runs. With
        // no track, this only clears the fields.
        runCatching { outgoingTrack?.pause() }
        runCatching { outgoingTrack?.flush() }
        runCatching { outgoingTrack?.release() }
        outgoingTrack = null
        outgoingProgress = null
    }

    @Synchronized
    private fun startOutgoingProgress(progress: OutgoingProgress) {
        // Asking for the tone that is already playing does nothing, so repeated calls do not
        // restart its cadence.
        if (
            outgoingProgress == progress &&
            outgoingTrack?.playState == AudioTrack.PLAYSTATE_PLAYING
        ) return
        stopOutgoingProgress()
        val specification = when (progress) {
            OutgoingProgress.CALLING -> ToneSpecification(
                frequencies = doubleArrayOf(425.0),
                toneMs = 900,
                cadenceMs = 3_000,
                amplitude = 0.26,
            )
            OutgoingProgress.RINGBACK -> ToneSpecification(
                frequencies = doubleArrayOf(440.0, 480.0),
                toneMs = 1_000,
                cadenceMs = 4_000,
                amplitude = 0.30,
            )
        }
        // If building or playing throws, the track stays null and the progress is cleared, so the
        // next start call tries again.
        outgoingTrack = runCatching { buildLoopingTrack(specification).also { it.play() } }
            .getOrNull()
        outgoingProgress = outgoingTrack?.let { progress }
    }

    private fun buildLoopingTrack(specification: ToneSpecification): AudioTrack {
        // Worked example for CALLING: cadence 16000*3000/1000 = 48000 samples and tone
        // 16000*900/1000 = 14400 samples, leaving 33600 samples of silence per loop.
        val cadenceSamples = SAMPLE_RATE * specification.cadenceMs / 1_000
        val toneSamples = SAMPLE_RATE * specification.toneMs / 1_000
        val samples = ShortArray(cadenceSamples)
        // Samples from toneSamples onward are zero. Inside the tone the fade is 0.5 at index 192,
        // and at the same distance from the tone's end.
        repeat(cadenceSamples) { index ->
            val value: Short = if (index >= toneSamples) 0 else {
                // Linear ramp over 384 samples at both ends of the tone.
                val fade = minOf(1.0, index / 384.0, (toneSamples - index) / 384.0).coerceIn(0.0, 1.0)
                // Averaging the sines keeps the mix within -1..1 however many frequencies there
                // are, so the peak is amplitude times Short.MAX_VALUE, for example 0.30*32767 ≈
                // 9830, which fits in a Short.
                val combined = specification.frequencies.sumOf { frequency ->
                    sin(2.0 * Math.PI * frequency * index / SAMPLE_RATE)
                } / specification.frequencies.size
                (Short.MAX_VALUE * specification.amplitude * fade * combined).toInt().toShort()
            }
            samples[index] = value
        }
        // Static mode on a single channel, with the buffer sized exactly to the samples: 48000
        // samples * 2 bytes = 96000 bytes for CALLING.
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_FRONT_LEFT)
                .build())
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(samples.size * Short.SIZE_BYTES)
            .build()
        // Any short write or loop-setup failure throws IllegalStateException, which the
        // runCatching in startOutgoingProgress absorbs.
        check(track.write(samples, 0, samples.size) == samples.size) { "call_progress_audio_write_failed" }
        // A loop count of -1 repeats the whole buffer until the track is paused or released.
        check(track.setLoopPoints(0, samples.size, -1) == AudioTrack.SUCCESS) { "call_progress_loop_failed" }
        return track
    }

    @Synchronized
    fun startIncoming(context: Context, callId: String): Boolean {
        // The same call that is already ringing reports success without restarting.
        if (incomingOwner == callId && ringtone?.isPlaying == true) return true
        // Another call's ringtone is stopped first; its id matches the owner, so it is released.
        incomingOwner?.let { previous -> stopIncoming(context, previous, "owner_replaced") }
        // Held outside the block so the failure handler can release a player that was never
        // assigned to ringtone.
        var player: MediaPlayer? = null
        return runCatching {
            // Without a default ringtone URI, this returns false from startIncoming, leaving no
            // owner.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) ?: return false
            ringtone = MediaPlayer().also { player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setDataSource(context.applicationContext, uri)
                isLooping = true
                // prepare is synchronous, so loading the ringtone blocks while the lock is held.
                prepare()
                start()
            }
            // The owner is set only after playback started. On failure the result is false, no
            // owner is kept and the player is released.
            incomingOwner = callId
            true
        }.onFailure { runCatching { player?.release() } }.getOrDefault(false)
    }

    @Synchronized
    fun stopIncoming(context: Context, callId: String, reason: String = "unspecified") {
        // The vibrator is cancelled for every caller, before the owner check.
        currentVibrator(context)?.let { runCatching { it.cancel() } }
        // A call id that does not own the ringtone leaves it playing.
        if (incomingOwner != callId) return
        runCatching { ringtone?.stop() }
        runCatching { ringtone?.release() }
        ringtone = null
        incomingOwner = null
        Log.i("ClearChatCall", "incoming_tone_stopped callId=$callId reason=$reason")
    }

    @Synchronized
    fun stopAll(context: Context, callId: String) {
        // The outgoing tone is stopped regardless of callId; the ringtone is stopped only if
        // callId owns it.
        stopOutgoingProgress()
        stopIncoming(context, callId, "call_release")
    }

    /**
     * On API 31 and later the vibrator comes from VibratorManager; older versions use the legacy
     * vibrator service.
     */
    private fun currentVibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.applicationContext.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    /**
     * Durations are in ms and amplitude is a fraction of full scale; the frequencies are mixed by
     * averaging.
     */
    private data class ToneSpecification(
        val frequencies: DoubleArray,
        val toneMs: Int,
        val cadenceMs: Int,
        val amplitude: Double,
    )

    private enum class OutgoingProgress {
        CALLING,
        RINGBACK,
    }
}
