/*
 * Two suspend helpers animate a lazy list to its first row or to the currently selected row, and
 * each returns once the animation ends.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

internal suspend fun scrollListToTop(state: LazyListState) {
    state.animateScrollToItem(0)
}

internal suspend fun scrollListToSelected(state: LazyListState, selectedIndex: MutableIntState) {
    state.animateScrollToItem(selectedIndex.intValue)
}
