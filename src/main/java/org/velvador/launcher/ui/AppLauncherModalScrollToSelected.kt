/*
 * Suspends while the list animates so that the currently selected index is scrolled into view.
 */
package org.velvador.launcher.ui

internal suspend fun appLauncherModalScrollToSelected(
    listState: androidx.compose.foundation.lazy.LazyListState,
    selectedIndex: androidx.compose.runtime.MutableIntState,
) {
    listState.animateScrollToItem(selectedIndex.intValue)
}
