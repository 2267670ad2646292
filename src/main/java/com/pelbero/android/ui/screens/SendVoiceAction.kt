/*
 * Wraps the voice-send handler as an object that holds the screen's shared pieces: the coroutine
 * scope, the chosen recording, the error and preparing flags, the reply target and the media
 * sender. Each call passes all of these, plus the recording, to handleVoiceSendResult. The class
 * keeps no state of its own, so every invocation sees the current values of these mutable states.
 */
package com.pelbero.android.ui.screens

import androidx.compose.runtime.MutableState
import com.pelbero.android.media.PreparedMedia
import com.pelbero.android.network.MessageDto
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the function type so it can be passed as a plain voice callback; the pair is the
 * recorded file and its duration.
 */
@Suppress("LongParameterList")
class SendVoiceAction(
    private val scope: CoroutineScope,
    private val selectedVoice: MutableState<Pair<File, Int>?>,
    private val voicePreparationError: MutableState<String?>,
    private val onSendMedia: (media: PreparedMedia, replyTo: String?, onSuccess: () -> Unit) -> Unit,
    private val replyTo: MutableState<MessageDto?>,
    private val preparing: MutableState<Boolean>,
) : (Pair<File, Int>) -> Unit {
    /**
     * All work, including state resets, is delegated to handleVoiceSendResult.
     */
    override fun invoke(voice: Pair<File, Int>) {
        handleVoiceSendResult(scope, selectedVoice, voicePreparationError, onSendMedia, replyTo, preparing, voice)
    }
}
