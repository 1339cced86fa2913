/*
 * Turns mouse-wheel scroll events into one-step moves of the shared selected index, where -1 means
 * no selection. Each move then animates the list to that row in a launched coroutine, so this
 * endless event loop is never blocked by an animation.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo

internal suspend fun PointerInputScope.appDrawerModalPointerInput(
    filtered: List<AppInfo>,
    coroutineScope: CoroutineScope,
    selectedIndexState: MutableIntState,
    listState: LazyListState) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            if (event.type == PointerEventType.Scroll) {
                val delta = (event.changes.firstOrNull())?.scrollDelta?.y ?: 0f
                // Deltas between -0.05 and 0.05 are ignored, so small jitter leaves the selection
                // alone. A positive delta moves to the next index.
                if (delta > 0.05f) {
                    if (filtered.isNotEmpty()) {
                        // From -1, the first step lands on 0. Otherwise index+1 is capped at the
                        // last item, so with 5 items index 4 stays 4.
                        val cur = if (selectedIndexState.intValue == -1) 0 else (selectedIndexState.intValue + 1).coerceAtMost(filtered.size - 1)
                        selectedIndexState.intValue = cur
                        coroutineScope.launch { listState.animateScrollToItem(cur) }
                    }
                } else if (delta < -0.05f && filtered.isNotEmpty()) {
                    // Both -1 and 0 go to 0, so the index never drops below zero.
                    val cur = if (selectedIndexState.intValue <= 0) 0 else selectedIndexState.intValue - 1
                    selectedIndexState.intValue = cur
                    coroutineScope.launch { listState.animateScrollToItem(cur) }
                }
            }
        }
    }
}
