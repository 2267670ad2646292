/*
 * Animates a lazy list to its first item, the position this code treats as the latest message.
 */
package com.pelbero.android.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends until the animated scroll to index 0 ends or is cancelled.
 */
internal suspend fun scrollToLatestMessage(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
