package com.pelbero.android.ui.components

import androidx.compose.runtime.Composer
import com.pelbero.android.network.MessageDto

/** Recompose callback that renders the bubble again with the captured arguments. */
internal class MediaMessageBubbleLambda4(
    private val message: MessageDto,
    private val isMine: Boolean,
    private val token: String,
    private val baseUrl: String,
    private val caption: String,
    private val audioPlaybackController: AudioPlaybackController,
    private val audioPlaybackState: AudioPlaybackState,
    private val onDownload: Function1<Any?, Unit>,
    private val onRetryPreparation: Function0<Unit>,
    private val canRetryPreparation: Boolean,
    private val onOpenVideoPlayback: Function0<Unit>,
    private val onSeekVideoPlayback: Function0<Unit>,
    private val onPlayVoiceMessage: Function1<Any?, Unit>,
    private val onSeekVoiceMessage: Function1<Any?, Unit>,
    private val showMetadata: Boolean,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Every argument comes from the fields captured at the original call, including the changed,
     * changed1 and defaults masks. Only the composer and changedFlags come from this invocation. A
     * recomposition therefore renders the same message and callbacks until a new callback object
     * replaces this one.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Unit = renderBubbleFirst(
        message,
        isMine,
        token,
        baseUrl,
        caption,
        audioPlaybackController,
        audioPlaybackState,
        onDownload,
        onRetryPreparation,
        canRetryPreparation,
        onOpenVideoPlayback,
        onSeekVideoPlayback,
        onPlayVoiceMessage,
        onSeekVoiceMessage,
        showMetadata,
        changed,
        changed1,
        defaults,
        composer,
        changedFlags
    )
}
