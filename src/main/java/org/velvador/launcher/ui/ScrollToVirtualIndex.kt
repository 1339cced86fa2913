package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyListState

// Animates the list to the given virtual index.
internal suspend fun LazyListState.scrollToVirtualIndex(
    virtualIndex: Int
) {
    // Suspends until the animation finishes or the calling coroutine is cancelled.
    animateScrollToItem(virtualIndex)
}
