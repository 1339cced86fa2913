package org.velvador.launcher.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppNotificationGroup
import org.velvador.launcher.model.NotificationItem

private fun readCarouselHeightPx(carouselHeightPx: MutableFloatState): Float = carouselHeightPx.floatValue

private fun LazyListState.getCenteredItemIndex(): Int {
    val layoutInfo = this.layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    // With nothing laid out, index 0 is reported.
    if (visibleItems.isEmpty()) return 0
    
    // Example: viewport 0..1000 gives centre 500; an item at offset 300 with size 300 has centre
    // 450, distance 50.
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    
    var closestIndex = 0
    var minDistance = Float.MAX_VALUE
    
    for (item in visibleItems) {
        val itemCenter = item.offset + item.size / 2f
        val distance = kotlin.math.abs(itemCenter - viewportCenter)
        // Strict comparison means that on a tie the earlier visible item wins.
        if (distance < minDistance) {
            minDistance = distance
            closestIndex = item.index
        }
    }
    
    return closestIndex
}

private fun scrollToCenterItem(
    groups: List<AppNotificationGroup>,
    onCarouselIndexSelected: (Int) -> Unit,
    carouselScope: CoroutineScope,
    listState: LazyListState,
    carouselHeightPx: MutableFloatState,
    index: Int
) {
    if (groups.isEmpty()) return
    
    val clamped = index.coerceIn(0, groups.lastIndex)
    
    // The selection is reported at once, before the scroll finishes.
    onCarouselIndexSelected(clamped)
    
    carouselScope.launch {
        val visibleItem = listState.layoutInfo.visibleItemsInfo.find { it.index == clamped }
        // Direct centring needs the item already laid out and a non-zero measured carousel height;
        // otherwise the two-step path below is used.
        if (visibleItem != null && readCarouselHeightPx(carouselHeightPx) > 0f) {
            val viewportCenter = (listState.layoutInfo.viewportStartOffset + listState.layoutInfo.viewportEndOffset) / 2f
            val itemCenter = visibleItem.offset + visibleItem.size / 2f
            // Positive delta scrolls forward. Example: item centre 700, viewport centre 500, so
            // scroll by 200 to centre it.
            listState.animateScrollBy(itemCenter - viewportCenter)
        } else {
            // Item not laid out yet: bring it into view first, then centre it.
            listState.animateScrollToItem(clamped)

            // Layout is read again because animateScrollToItem moved the item to the list start,
            // so earlier offsets are out of date.
            val updatedItem = listState.layoutInfo.visibleItemsInfo.find { it.index == clamped }
            if (updatedItem != null && readCarouselHeightPx(carouselHeightPx) > 0f) {
                val viewportCenter = (listState.layoutInfo.viewportStartOffset + listState.layoutInfo.viewportEndOffset) / 2f
                val itemCenter = updatedItem.offset + updatedItem.size / 2f
                listState.animateScrollBy(itemCenter - viewportCenter)
            }
        }
    }
}

private fun openCenteredNotification(
    groups: List<AppNotificationGroup>,
    notificationIndex: Int,
    onOpenNotification: (NotificationItem) -> Unit,
    listState: LazyListState
) {
    if (groups.isEmpty()) return

    // The centred index is clamped so it always addresses an existing group.
    val selectedIndex = listState.getCenteredItemIndex().coerceIn(0, groups.lastIndex)
    val centeredGroup = groups.getOrNull(selectedIndex) ?: return
    if (centeredGroup.notifications.isEmpty()) return

    // An out-of-range notification index falls back to the group's nearest end.
    val clampedIndex = notificationIndex.coerceIn(0, centeredGroup.notifications.lastIndex)
    val notification = centeredGroup.notifications.getOrNull(clampedIndex)
        ?: centeredGroup.notifications.firstOrNull()
        ?: return
    onOpenNotification(notification)
}

private fun dismissCenteredNotification(
    groups: List<AppNotificationGroup>,
    notificationIndex: Int,
    onDismissNotification: (String) -> Unit,
    listState: LazyListState
) {
    if (groups.isEmpty()) return

    val selectedIndex = listState.getCenteredItemIndex().coerceIn(0, groups.lastIndex)
    val centeredGroup = groups.getOrNull(selectedIndex) ?: return
    if (centeredGroup.notifications.isEmpty()) return

    val clampedIndex = notificationIndex.coerceIn(0, centeredGroup.notifications.lastIndex)
    val notification = centeredGroup.notifications.getOrNull(clampedIndex)
        ?: centeredGroup.notifications.firstOrNull()
        ?: return
    onDismissNotification(notification.key)
}
