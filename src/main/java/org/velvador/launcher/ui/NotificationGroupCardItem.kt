/*
 * Renders one notification group card in a vertical carousel. The card's tilt, size and fade
 * depend on how far its centre sits from the viewport centre. The transform is worked out again on
 * each call from the list state's visible item layout and the measured carousel height held in
 * carouselHeightPx. Taps and notification picks either act on a focused card or first scroll the
 * tapped card to the centre. They use the same open and scroll helpers as the key handler.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import org.velvador.launcher.model.AppNotificationGroup
import org.velvador.launcher.model.NotificationItem
import kotlin.math.abs

internal class NotificationGroupCardItem(
    private val items: List<AppNotificationGroup>,
    private val listState: LazyListState,
    private val highlightedNotificationIndex: Int,
    private val isLarge: Boolean,
    private val onOpenNotification: (NotificationItem) -> Unit,
    private val onDismissNotification: (String) -> Unit,
    private val carouselHeightPx: MutableFloatState,
    private val groups: List<AppNotificationGroup>,
    private val onSelectGroup: (Int) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val onSelectNotificationIndex: (Int) -> Unit,
    private val onDismissGroup: (String) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val group = items[index]
        val visibleItem = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
        // A card that is not laid out yet, or any card before the carousel height is measured,
        // gets an untilted, full-size, opaque transform, and only the first card is focused.
        val transform = if (visibleItem == null || carouselHeightPx.floatValue <= 0f) {
            NotificationTurntableTransform(0f, 1f, 1f, index == 0)
        } else {
            val viewportCenter = (listState.layoutInfo.viewportStartOffset + listState.layoutInfo.viewportEndOffset) / 2f
            val itemCenter = visibleItem.offset + visibleItem.size / 2f
            // Offset of the item centre from the viewport centre, in half carousel heights
            val distance = ((itemCenter - viewportCenter) / maxOf(carouselHeightPx.floatValue / 2f, 1f)).coerceIn(-1.5f, 1.5f)
            val absDistance = abs(distance)
            // A card is focused if it is the centred item or lies within 0.22 half-heights of the
            // viewport centre.
            val isFocused = index == listState.getCenteredItemIndex() || absDistance < 0.22f
            // The centred card within 0.15 is drawn flat. For example, an item centre 150px below
            // the viewport centre in a 600px carousel gives 150/300 = 0.5, so rotation 10, scale 1
            // - 0.065 = 0.935 and alpha 1 - 0.175 = 0.825. At the 1.5 limit the scale and alpha
            // terms hit their caps of 0.14 and 0.4.
            NotificationTurntableTransform(
                rotationX = if (index == listState.getCenteredItemIndex() && absDistance < 0.15f) 0f else distance * 20f,
                scale = if (index == listState.getCenteredItemIndex() && absDistance < 0.15f) 1f else 1f - (0.13f * absDistance).coerceIn(0f, 0.14f),
                alpha = if (index == listState.getCenteredItemIndex() && absDistance < 0.15f) 1f else 1f - (absDistance * 0.35f).coerceIn(0f, 0.4f),
                isFocused = isFocused,
            )
        }

        // Only a focused card shows the highlighted notification index; unfocused cards show index
        // 0.
        AppNotificationGroupCard3D(
            group = group,
            rank = index + 1,
            rotationX = transform.rotationX,
            scale = transform.scale,
            alpha = transform.alpha,
            isFocused = transform.isFocused,
            highlightedNotificationIndex = if (transform.isFocused) highlightedNotificationIndex else 0,
            isLarge = isLarge,
            onClick = {
                if (transform.isFocused) {
                    // Tapping a focused card opens a notification instead of scrolling.
                    openCenteredNotification(groups, highlightedNotificationIndex, onOpenNotification, listState)
                } else {
                    // Tapping an unfocused card only scrolls it to the centre and opens nothing.
                    scrollToCenterItem(groups, onSelectGroup, coroutineScope, listState, carouselHeightPx, index)
                }
            },
            onSelectNotificationIndex = { selectedIndex ->
                if (!transform.isFocused) {
                    // Picking a notification on an unfocused card also scrolls that card to the
                    // centre, and the picked index is passed on either way.
                    scrollToCenterItem(groups, onSelectGroup, coroutineScope, listState, carouselHeightPx, index)
                }
                onSelectNotificationIndex(selectedIndex)
            },
            onOpenNotification = onOpenNotification,
            onDismissNotification = onDismissNotification,
            onDismissGroup = { onDismissGroup(group.packageName) },
        )
    }
}
