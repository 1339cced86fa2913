/*
 * Turns carousel navigation commands into scrolls or launches on the hub's list of groups.
 * Previous and up move one group back, and next and down move one forward, both by re-centring the
 * list. Launch opens the notification at the captured highlighted index in the centred group.
 * Other commands do nothing.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.velvador.launcher.model.AppNotificationGroup
import org.velvador.launcher.model.NotificationItem

class NotificationHubViewCarouselNavCollector(private val groups: List<AppNotificationGroup>, private val listState: LazyListState, private val onSelectGroup: (Int) -> Unit, private val coroutineScope: CoroutineScope, private val carouselHeightPx: MutableFloatState, private val highlightedNotificationIndex: Int, private val onOpenNotification: (NotificationItem) -> Unit) : FlowCollector<CarouselNavCommand> {
    public override suspend fun emit(cmd: CarouselNavCommand) {
        when (cmd) {
            CarouselNavCommand.PREV, CarouselNavCommand.UP -> {
                // The target is clamped at 0, so PREV on the first group re-centres group 0.
                scrollToCenterItem(this.groups, this.onSelectGroup, this.coroutineScope, this.listState, this.carouselHeightPx, Math.max(0, this.listState.getCenteredItemIndex() - 1))
            }
            CarouselNavCommand.NEXT, CarouselNavCommand.DOWN -> {
                // The target is clamped to the last group. With 4 groups and group 3 centred, it
                // stays 3. With no groups it becomes -1, and the check below skips the scroll.
                val target = Math.min(this.groups.size - 1, this.listState.getCenteredItemIndex() + 1);
                if (target >= 0) {
                    scrollToCenterItem(this.groups, this.onSelectGroup, this.coroutineScope, this.listState, this.carouselHeightPx, target)
                }
            }
            CarouselNavCommand.LAUNCH_CENTERED -> {
                openCenteredNotification(this.groups, this.highlightedNotificationIndex, this.onOpenNotification, this.listState)
            }
            else -> {}
        }
    }
}
