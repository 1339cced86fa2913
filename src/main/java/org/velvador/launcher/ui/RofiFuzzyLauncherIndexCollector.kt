/*
 * Converts each integer step emitted by a flow into a move of the selected row in the filtered app
 * list, clamping to the list bounds. It then animates the lazy list to that row. Positive values
 * move down and negative values move up.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo

internal class RofiFuzzyLauncherIndexCollector(
    private val filteredApps: List<AppInfo>,
    private val coroutineScope: CoroutineScope,
    private val selectedIndex: MutableIntState,
    private val listState: LazyListState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (filteredApps.isEmpty()) return

        // -1 means nothing is selected yet: start from the top or the bottom depending on direction
        val newIndex =
            if (selectedIndex.intValue == -1) {
                // With nothing selected, a zero step counts as upward and picks the last row.
                if (value > 0) 0 else filteredApps.size - 1
            } else {
                (selectedIndex.intValue + value).coerceIn(0, filteredApps.size - 1)
            }

        selectedIndex.intValue = newIndex
        // The scroll runs in its own coroutine, so emit returns without waiting for the animation
        // to finish.
        coroutineScope.launch { listState.animateScrollToItem(newIndex) }
    }
}
