/*
 * Turns mouse-wheel scroll events into selection moves in the launcher list. It loops over pointer
 * events and skips anything that is not a scroll. The vertical delta picks a direction, and the
 * new index is written to the shared selectedIndex state. An animated list scroll to that index
 * then starts in coroutineScope.
 */
package org.velvador.launcher.ui

import kotlinx.coroutines.launch

internal class AppLauncherModalScrollHandler(
    private val filteredApps: kotlin.collections.List<org.velvador.launcher.model.AppInfo>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val selectedIndex: androidx.compose.runtime.MutableIntState,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
) : suspend (androidx.compose.ui.input.pointer.PointerInputScope) -> kotlin.Unit {
    override suspend fun invoke(scope: androidx.compose.ui.input.pointer.PointerInputScope) {
        scope.awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type != androidx.compose.ui.input.pointer.PointerEventType.Scroll) continue
                // Only the first pointer change is read; with no change the delta is 0f, which
                // matches neither branch below.
                val y = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                // Small deltas are ignored so that tiny wheel movements don't change the selection
                when {
                    y > 0.05f -> if (filteredApps.isNotEmpty()) {
                        // With no selection (-1) this starts at 0; at the last index, e.g. 4 of 5
                        // apps, it stays 4.
                        val next = if (selectedIndex.intValue == -1) 0 else minOf(selectedIndex.intValue + 1, filteredApps.size - 1)
                        selectedIndex.intValue = next
                        // The scroll is launched rather than awaited, so the event loop keeps
                        // receiving events during the animation.
                        coroutineScope.launch { listState.animateScrollToItem(next) }
                    }
                    y < -0.05f -> if (filteredApps.isNotEmpty()) {
                        val previous = if (selectedIndex.intValue <= 0) 0 else selectedIndex.intValue - 1
                        selectedIndex.intValue = previous
                        coroutineScope.launch { listState.animateScrollToItem(previous) }
                    }
                }
            }
        }
    }
}
