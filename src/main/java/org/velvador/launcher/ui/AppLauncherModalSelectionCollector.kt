/*
 * Collects step values from the modal's event flow and applies each one as a relative move of the
 * shared selection. Every move then starts an animated scroll in coroutineScope. An empty app list
 * leaves the selection untouched.
 */
package org.velvador.launcher.ui

import kotlinx.coroutines.launch

internal class AppLauncherModalSelectionCollector(
    private val filteredApps: kotlin.collections.List<org.velvador.launcher.model.AppInfo>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val selectedIndex: androidx.compose.runtime.MutableIntState,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
) : kotlinx.coroutines.flow.FlowCollector<kotlin.Int> {
    override suspend fun emit(value: kotlin.Int) {
        if (filteredApps.isEmpty()) return
        val current = selectedIndex.intValue
        // -1 means nothing is selected yet: moving forward starts at the top, moving back at the bottom
        val target = if (current == -1) {
            // With a step of 0 and nothing selected, the value is not positive, so the last item
            // is chosen.
            if (value > 0) 0 else filteredApps.size - 1
        } else {
            (selectedIndex.intValue + value).coerceIn(0, filteredApps.size - 1)
        }
        selectedIndex.intValue = target
        coroutineScope.launch { listState.animateScrollToItem(target) }
    }
}
