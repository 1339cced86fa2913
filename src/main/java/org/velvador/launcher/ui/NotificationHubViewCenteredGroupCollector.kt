/*
 * On every emission it reads the centred list item again and clamps it into the group range. It
 * reports that index through onSelectGroup only if it differs from the captured highlighted group.
 * The emitted pair itself is ignored.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector
import org.velvador.launcher.model.AppNotificationGroup
import kotlin.ranges.coerceIn

class NotificationHubViewCenteredGroupCollector(private val groups: List<AppNotificationGroup>, private val highlightedGroupIndex: Int, private val onSelectGroup: (Int) -> Unit, private val listState: LazyListState) : FlowCollector<Pair<Int, Int>> {
    public override suspend fun emit(value: Pair<Int, Int>) {
        if (this.groups.isNotEmpty()) {
            // With 5 groups, a centred index of 7 becomes 4. The isNotEmpty guard keeps coerceIn
            // from getting an upper bound of -1, which would throw.
            val centeredIndex = this.listState.getCenteredItemIndex().coerceIn(0, this.groups.size - 1)
            if (centeredIndex != this.highlightedGroupIndex) {
                this.onSelectGroup.invoke(centeredIndex)
            }
        }
    }
}
