/*
 * Plays one voice message at a time through ExoPlayer, fetching the audio through the
 * authenticated OkHttp client, and reports each change to onState as an AudioPlaybackState.
 * messageId records which message is loaded. toggle either pauses or resumes that message, or
 * stops the player and loads a new one. seek acts only on the loaded message. The player listener
 * publishes play/pause changes and errors, and reaching the end resets everything through stop.
 */
package com.pelbero.android.ui.components

import android.content.Context
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.pelbero.android.network.mediaUrl
import okhttp3.OkHttpClient

internal class AudioPlaybackController(
    context: Context,
    authenticatedHttpClient: OkHttpClient,
    private val onState: (AudioPlaybackState) -> Unit,
) {
    private val player = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(context).setDataSourceFactory(OkHttpDataSource.Factory(authenticatedHttpClient)))
        .build()
    /**
     * Null when nothing is loaded, and publish sends nothing then, so listener events after stop
     * cannot bring back a stale state.
     */
    private var messageId: String? = null

    init {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { publish(isPlaying) }
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) stop()
            }
            override fun onPlayerError(error: PlaybackException) {
                // Walks the cause chain for a wrapped HTTP response error so that its status code
                // can be logged.
                val response = generateSequence(error as Throwable) { it.cause }
                    .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                    .firstOrNull()
                Log.e(
                    "VoicePlayback",
                    "Playback failed messageId=$messageId errorCode=${error.errorCodeName} httpStatus=${response?.responseCode ?: "none"}",
                    error,
                )
                publish(isPlaying = false, error = playbackErrorMessage(error.errorCode))
            }
        })
    }

    fun toggle(messageId: String) {
        // If the same message is still prepared, this only flips between pause and play; after
        // stop or an error the player is idle, so the message is loaded again from scratch.
        if (this.messageId == messageId && player.playbackState != Player.STATE_IDLE) {
            if (player.isPlaying) player.pause() else player.play()
            return
        }
        player.stop()
        this.messageId = messageId
        // Publishes the new id as not playing before preparing, so the UI drops the previous
        // message's state at once.
        onState(AudioPlaybackState(messageId = messageId))
        player.setMediaItem(MediaItem.Builder().setUri(mediaUrl(messageId)).setMimeType(MimeTypes.AUDIO_MP4).build())
        player.prepare()
        player.play()
    }

    fun stop() { player.stop(); messageId = null; onState(AudioPlaybackState()) }
    fun release() { player.release(); messageId = null; onState(AudioPlaybackState()) }
    /**
     * Fraction played, so 30 s into a 120 s clip gives 0.25; returns 0 while the duration is not
     * yet known.
     */
    fun progress(): Float = player.duration.takeIf { it > 0 }?.let { player.currentPosition.toFloat() / it }?.coerceIn(0f, 1f) ?: 0f

    fun seek(messageId: String, fraction: Float) {
        if (this.messageId != messageId) return
        // Does nothing until the duration is known; a fraction of 0.5 on a 60000 ms clip seeks to
        // 30000 ms.
        player.duration.takeIf { it > 0 }?.let { player.seekTo((it * fraction.coerceIn(0f, 1f)).toLong()) }
    }

    private fun publish(isPlaying: Boolean = player.isPlaying, error: String? = null) {
        messageId?.let { onState(AudioPlaybackState(messageId = it, isPlaying = isPlaying, error = error)) }
    }
}
