package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged
import org.velvador.launcher.model.AppNotificationGroup
import org.velvador.launcher.model.NotificationItem
import org.velvador.launcher.theme.VelvadorTheme

// Card for one app's notification group: header, navigation hint and a snapping row of notifications.
@Composable
private fun AppNotificationGroupCard3D(
    group: AppNotificationGroup,
    index: Int,
    tiltX: Float,
    scale: Float,
    alpha: Float,
    isFocused: Boolean,
    highlightedNotificationIndex: Int,
    isLarge: Boolean = false,
    onClick: () -> Unit,
    onSelectNotificationIndex: (Int) -> Unit,
    onOpenNotification: (NotificationItem) -> Unit,
    onDismissNotification: (String) -> Unit,
    onDismissGroup: () -> Unit
) {
    val theme = VelvadorTheme.current
    val density = LocalDensity.current.density
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    // Snapping makes a fling stop with a whole notification in place, so the centre-nearest slide
    // reported below settles on one item.
    val snapBehavior = androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior(lazyListState = listState)

    // Scroll the highlighted notification to the centre of the row unless it is already there
    androidx.compose.runtime.LaunchedEffect(isFocused, highlightedNotificationIndex, group.notifications.size) {
        // Nothing is done while the user is scrolling, so this effect never fights a drag or fling
        // in progress.
        if (isFocused && !listState.isScrollInProgress && group.notifications.isNotEmpty()) {
            // An index outside the list (for example -1 or a stale index after removals) is
            // ignored and the row stays where it is.
            if (highlightedNotificationIndex in 0 until group.notifications.size) {
                val layout = listState.layoutInfo
                val visible = layout.visibleItemsInfo
                if (visible.isNotEmpty()) {
                    // Midpoint of the viewport. The nearest item is the one whose own midpoint
                    // (offset + size / 2) is closest to it.
                    val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2f
                    val centeredVisibleIndex = visible.minByOrNull { item ->
                        kotlin.math.abs(item.offset + item.size / 2f - center)
                    }?.index
                    // Already centred, so skip the scroll; animating again would shift the row
                    // even though the right item is shown.
                    if (centeredVisibleIndex == highlightedNotificationIndex) return@LaunchedEffect
                }
                // animateScrollToItem brings the item to the start of the content area, and the
                // start padding set below is what places it in the middle.
                listState.animateScrollToItem(highlightedNotificationIndex)
            }
        }
    }

    // Report the slide nearest the centre as the selected notification.
    androidx.compose.runtime.LaunchedEffect(listState, isFocused, group.notifications.size) {
        if (!isFocused) return@LaunchedEffect
        androidx.compose.runtime.snapshotFlow {
            val layout = listState.layoutInfo
            val visible = layout.visibleItemsInfo
            // Before the first layout there are no visible items, so the first visible index (0 at
            // first) stands in.
            if (visible.isEmpty()) {
                listState.firstVisibleItemIndex
            } else {
                val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2f
                visible.minByOrNull { item ->
                    kotlin.math.abs(item.offset + item.size / 2f - center)
                }?.index ?: listState.firstVisibleItemIndex
            }
        }.distinctUntilChanged().collect { idx ->
            if (group.notifications.isEmpty()) return@collect
            // distinctUntilChanged only drops repeats of the centred index. This check also skips
            // the callback when that index is already the highlighted one.
            if (idx != highlightedNotificationIndex) onSelectNotificationIndex(idx)
        }
    }

    // When focused, the border is 1.5 times the theme width but never under 1.2dp. A width of 0.5
    // gives 1.2dp and a width of 2 gives 3dp.
    val borderW = if (isFocused) {
        val bw = theme.style.borderWidthDp
        (bw * 1.5f).coerceAtLeast(1.2f).dp
    } else {
        theme.style.borderWidthDp.dp
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Scaling camera distance by density keeps the rotationX tilt looking the same on
                // screens of different density. At density 2.75 it is 44.
                cameraDistance = density * 16.0f
                rotationX = tiltX
                scaleX = scale
                scaleY = scale
                this.alpha = alpha
            }
            .clip(RoundedCornerShape(8.dp))
            .background(theme.colors.surface.copy(alpha = if (isFocused) 0.96f else 0.80f))
            .border(borderW, if (isFocused) theme.colors.primary else theme.colors.border, RoundedCornerShape(8.dp))
            .clickable { onClick() }
            .padding(10.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Header: [App Icon + AppName + CategoryTag + UnreadCount ... Index]
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.weight(1f)
                ) {
                    AppIcon(group.appIcon, group.appName, size = if (isLarge) 28.dp else 24.dp, cornerRadius = if (isLarge) 6.dp else 5.dp)
                    Text(
                        text = group.appName,
                        color = if (isFocused) theme.colors.primary else theme.colors.onSurface,
                        fontSize = if (isLarge) 13.sp else 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    
                    // App Category Tag
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(3.dp))
                            .background(theme.colors.secondary.copy(alpha = 0.20f))
                            .border(0.5.dp, theme.colors.secondary.copy(alpha = 0.50f), RoundedCornerShape(3.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text = group.categoryTag,
                            color = theme.colors.secondary,
                            fontSize = if (isLarge) 9.5.sp else 8.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1
                        )
                    }
                    
                    // Unread count badge
                    Box(
                        modifier = Modifier
                            .clip(androidx.compose.foundation.shape.CircleShape)
                            .background(if (isFocused) theme.colors.primary.copy(alpha = 0.25f) else theme.colors.surfaceVariant)
                            .padding(horizontal = 6.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text = group.unreadCount.toString(),
                            color = if (isFocused) theme.colors.primary else theme.colors.onSurfaceMuted,
                            fontSize = if (isLarge) 9.5.sp else 8.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
                
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the index as it is passed in, with no offset added.
                    Text(
                        text = "#$index",
                        color = if (isFocused) theme.colors.primary else theme.colors.onSurfaceMuted.copy(alpha = 0.5f),
                        fontSize = if (isLarge) 10.sp else 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    
                    // Clear group button
                    if (group.hasClearable) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(theme.colors.surfaceVariant.copy(alpha = 0.70f))
                                .clickable { onDismissGroup() }
                                .padding(horizontal = 4.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = "✕",
                                color = theme.colors.onSurfaceMuted,
                                fontSize = if (isLarge) 9.5.sp else 8.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(6.dp))

            // Navigation indicator Header
            if (isFocused && group.notifications.isNotEmpty()) {
                // Shows a 1-based position, capped at the total so a stale index never reads past
                // the end. For example, index 4 with 3 notifications shows "3 of 3".
                val currentIndex = (highlightedNotificationIndex + 1).coerceAtMost(group.notifications.size)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "◀ $currentIndex of ${group.notifications.size} · Scroll ‹ › ▶",
                        color = theme.colors.primary,
                        fontSize = if (isLarge) 9.5.sp else 8.5.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "[Space: Open · Del: Close]",
                        color = theme.colors.onSurfaceMuted,
                        fontSize = if (isLarge) 9.sp else 8.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                val rowDensity = LocalDensity.current
                val availableItemWidth = with(rowDensity) { maxWidth.toPx() }
                // A single notification fills the row. Several notifications use 88% of the width
                // so the next one stays partly visible.
                val itemWidthFraction = if (group.notifications.size == 1) 1f else 0.88f
                val itemWidth = availableItemWidth * itemWidthFraction
                // With two or more items, the padding on each side is half the space an 88% item
                // leaves. For example, a 400px row gives a 352px item and a 24px inset, so the
                // neighbouring slides peek in. A single item takes the full width and gets no
                // inset.
                val centeringInsetPx = if (group.notifications.size > 1) {
                    ((availableItemWidth - itemWidth) / 2f).coerceAtLeast(0f)
                } else {
                    0f
                }
                // Never below 2dp, so even a single full-width item keeps a small gap at both
                // ends.
                val centeringInset = with(rowDensity) { centeringInsetPx.toDp() }.coerceAtLeast(2.dp)

                LazyRow(
                    state = listState,
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    flingBehavior = snapBehavior,
                    contentPadding = PaddingValues(
                        start = centeringInset,
                        end = centeringInset,
                        top = 2.dp,
                        bottom = 2.dp
                    )
                ) {
                    itemsIndexed(
                        group.notifications,
                        key = { _, item -> item.key }
                    ) { notifIdx, notification ->
                        val isSelected = isFocused && highlightedNotificationIndex == notifIdx

                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(
                                    if (isSelected) 1.5.dp else 0.5.dp,
                                    if (isSelected) theme.colors.primary else theme.colors.border.copy(alpha = 0.30f),
                                    RoundedCornerShape(6.dp)
                                )
                                .background(if (isSelected) theme.colors.primary.copy(alpha = 0.16f) else theme.colors.surfaceVariant.copy(alpha = 0.35f))
                                .clickable {
                                    // Select first so the highlight matches the notification being
                                    // opened.
                                    onSelectNotificationIndex(notifIdx)
                                    onOpenNotification(notification)
                                }
                                .padding(10.dp)
                        ) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {
                                        // weight with fill = false lets a long title shrink and
                                        // ellipsize without pushing out the time and close mark,
                                        // while a short title keeps its natural width.
                                        Text(
                                            text = notification.title,
                                            color = if (isSelected) theme.colors.primary else theme.colors.onSurface,
                                            fontSize = if (isLarge) 11.sp else 10.sp,
                                            fontFamily = FontFamily.Monospace,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            softWrap = false,
                                            modifier = Modifier.weight(1f, fill = false)
                                        )
                                    }
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        Text(
                                            text = notification.timeAgo,
                                            color = theme.colors.onSurfaceMuted,
                                            fontSize = if (isLarge) 8.5.sp else 7.5.sp,
                                            fontFamily = FontFamily.Monospace
                                        )
                                        // The close mark appears only on notifications that can be
                                        // dismissed. Others show just their time.
                                        if (notification.canDismiss) {
                                            Text(
                                                text = "✕",
                                                color = theme.colors.onSurfaceMuted,
                                                fontSize = if (isLarge) 9.5.sp else 8.5.sp,
                                                fontWeight = FontWeight.Bold,
                                                modifier = Modifier
                                                    .padding(start = 2.dp)
                                                    .clickable {
                                                        // Select first, then dismiss by key, so the
                                                        // highlight is on the card that was acted on.
                                                        onSelectNotificationIndex(notifIdx)
                                                        onDismissNotification(notification.key)
                                                    }
                                            )
                                        }
                                    }
                                }
                                Spacer(modifier = Modifier.height(2.dp))
                                Text(
                                    text = notification.text,
                                    color = theme.colors.onSurfaceMuted,
                                    fontSize = if (isLarge) 10.sp else 9.sp,
                                    fontFamily = FontFamily.Monospace,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
