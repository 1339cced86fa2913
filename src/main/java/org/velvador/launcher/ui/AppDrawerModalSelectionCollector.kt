/*
 * Applies each integer step emitted by a flow to the shared selected index and scrolls the list to
 * the new row without suspending collection.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo

internal class AppDrawerModalSelectionCollector internal constructor(
    private val filtered: List<AppInfo>,
    private val coroutineScope: CoroutineScope,
    private val selectedIndexState: MutableIntState,
    private val listState: LazyListState) : FlowCollector<Int> {
    // Moves the selection by the emitted step; -1 means nothing is selected yet
    override suspend fun emit(value: Int) {
        if (filtered.isEmpty()) return
        // With no selection, a positive step starts at 0 and any other step starts at the last
        // item. Otherwise the sum is clamped: with 5 items, index 3 plus 3 gives 4.
        val cur = if (selectedIndexState.intValue == -1) (if (value > 0) 0 else filtered.size - 1) else (selectedIndexState.intValue + value).coerceIn(0, filtered.size - 1)
        selectedIndexState.intValue = cur
        coroutineScope.launch { listState.animateScrollToItem(cur) }
        return
    }
}
