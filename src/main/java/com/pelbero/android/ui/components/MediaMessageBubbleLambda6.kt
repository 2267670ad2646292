package com.pelbero.android.ui.components

import androidx.compose.runtime.Composer
import com.pelbero.android.network.MessageDto

/** Recompose callback that renders the bubble again with the captured arguments. */
internal class MediaMessageBubbleLambda6(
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
     * This matches the first recompose callback but calls renderBubbleSecond. Swapping the two
     * classes would make recomposition restart the other render function. The captured masks are
     * passed through unchanged, and only the composer and changedFlags come from this invocation.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Unit = renderBubbleSecond(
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
