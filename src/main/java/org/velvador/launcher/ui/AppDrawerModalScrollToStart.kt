/*
 * Animates the drawer list back to its first item.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun appDrawerModalScrollToStart(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
