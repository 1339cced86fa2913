/*
 * Runs an endless pointer loop that turns wheel or touchpad scroll events into one-row moves of
 * the shared selection over the filtered apps. After each move it animates the list to the new
 * row. Each event moves at most one row, however large its delta. The loop ends only when the
 * pointer input coroutine is cancelled.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo

internal suspend fun PointerInputScope.handleRofiScroll(
    filteredApps: List<AppInfo>,
    coroutineScope: CoroutineScope,
    selectedIndex: MutableIntState,
    listState: LazyListState,
) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            // Presses, moves and other non-scroll events are skipped.
            if (event.type != PointerEventType.Scroll) continue

            // Small deltas are ignored so that jitter does not move the selection
            val dy = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
            when {
                // Positive delta moves down. With no selection it starts at row 0, and at the end
                // it stays put: with 3 apps, index 2 stays 2.
                dy > 0.05f ->
                    if (filteredApps.isNotEmpty()) {
                        val newIndex =
                            if (selectedIndex.intValue == -1) {
                                0
                            } else {
                                (selectedIndex.intValue + 1).coerceAtMost(
                                    filteredApps.size - 1
                                )
                            }
                        selectedIndex.intValue = newIndex
                        // The animation is launched separately so the loop keeps reading events
                        // while it plays.
                        coroutineScope.launch { listState.animateScrollToItem(newIndex) }
                    }

                dy < -0.05f ->
                    if (filteredApps.isNotEmpty()) {
                        // An upward scroll from -1 or 0 lands on row 0, so with nothing selected
                        // it picks the first row.
                        val newIndex =
                            if (selectedIndex.intValue > 0)
                                selectedIndex.intValue - 1
                            else 0
                        selectedIndex.intValue = newIndex
                        coroutineScope.launch { listState.animateScrollToItem(newIndex) }
                    }
            }
        }
    }
}
