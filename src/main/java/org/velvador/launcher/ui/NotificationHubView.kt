/*
 * Draws a notification hub as a vertical snapping carousel of per-app group cards, and each card
 * holds its own horizontal snapping row of notification cards. The list position is the source of
 * truth for selection: helpers find the visible item whose midpoint is nearest the viewport
 * midpoint, and use it to centre, open or dismiss items. NotificationHubView owns the vertical
 * LazyListState and a float state holding the measured carousel height. It shares both with
 * scrollToCenterItem and with the key, command and scroll collectors it constructs. Highlighted
 * group and notification indices come in from the caller, and changes go back out through
 * callbacks, so the caller must feed the reported values back for the highlight to move. A
 * permission notice or an empty-state card replaces the carousel when access is missing or there
 * are no groups.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppNotificationGroup
import org.velvador.launcher.model.NotificationActionItem
import org.velvador.launcher.model.NotificationItem
import org.velvador.launcher.theme.VelvadorTheme

/**
 * Reads the shared carousel height. It stays 0 until NotificationHubView has measured its
 * container, and scrollToCenterItem treats 0 as "geometry unknown", falling back to a plain
 * scroll-to-item.
 */
private fun readCarouselHeightPx(carouselHeightPx: MutableFloatState): Float = carouselHeightPx.floatValue

/**
 * Returns the index of the visible item whose midpoint lies closest to the viewport midpoint.
 * Example: viewport 0..1000 gives centre 500. An item at offset 100 with size 300 has centre 250
 * and distance 250; one at offset 420 with size 300 has centre 570 and distance 70, so the second
 * item's index is returned.
 */
internal fun LazyListState.getCenteredItemIndex(): Int {
    val layoutInfo = this.layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    // With nothing laid out this returns 0, so callers cannot tell an empty layout from the first
    // item being centred; every caller coerces the result into its own list range.
    if (visibleItems.isEmpty()) return 0
    
    // Both viewport offsets are in the same coordinate space as item.offset, so their average is
    // the visual middle even when the list has content padding.
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    
    var closestIndex = 0
    var minDistance = Float.MAX_VALUE
    
    for (item in visibleItems) {
        val itemCenter = item.offset + item.size / 2f
        val distance = kotlin.math.abs(itemCenter - viewportCenter)
        // The comparison is strict, so on an exact tie the item met first in visibleItemsInfo
        // wins.
        if (distance < minDistance) {
            minDistance = distance
            closestIndex = item.index
        }
    }
    
    return closestIndex
}

/**
 * Clamps the requested group index, reports it through onCarouselIndexSelected straight away, then
 * animates on carouselScope so that item's midpoint lands on the viewport midpoint. Returns at
 * once without reporting anything when groups is empty.
 */
internal fun scrollToCenterItem(
    groups: List<AppNotificationGroup>,
    onCarouselIndexSelected: (Int) -> Unit,
    carouselScope: CoroutineScope,
    listState: LazyListState,
    carouselHeightPx: MutableFloatState,
    index: Int
) {
    if (groups.isEmpty()) return
    
    // Example with 5 groups: an index of -1 becomes 0 and an index of 7 becomes 4, so the callback
    // never sees an out-of-range index.
    val clamped = index.coerceIn(0, groups.lastIndex)
    
    // The selection is reported synchronously, before the launch, so the caller sees the new index
    // even if the scroll that follows is cancelled.
    onCarouselIndexSelected(clamped)
    
    // A new scroll on the same LazyListState cancels any scroll still running, so quick repeated
    // calls end on the last requested item.
    carouselScope.launch {
        // Only laid-out items can be measured. The height guard makes the first branch wait until
        // the carousel has a real size.
        val visibleItem = listState.layoutInfo.visibleItemsInfo.find { it.index == clamped }
        if (visibleItem != null && readCarouselHeightPx(carouselHeightPx) > 0f) {
            val viewportCenter = (listState.layoutInfo.viewportStartOffset + listState.layoutInfo.viewportEndOffset) / 2f
            val itemCenter = visibleItem.offset + visibleItem.size / 2f
            // A positive delta scrolls forward. Example: item centre 700 and viewport centre 500
            // give animateScrollBy(200), which moves the item up by 200px onto the centre.
            listState.animateScrollBy(itemCenter - viewportCenter)
        } else {
            // Item not laid out yet: bring it into view first, then centre it.
            listState.animateScrollToItem(clamped)

            // animateScrollToItem aligns the item's start with the start of the content area, not
            // with the middle. The layout is therefore read again after the scroll finishes and a
            // second measured delta centres it.
            val updatedItem = listState.layoutInfo.visibleItemsInfo.find { it.index == clamped }
            // If the item is still not visible or the height is still 0, the item is left at the
            // start position rather than guessing a delta.
            if (updatedItem != null && readCarouselHeightPx(carouselHeightPx) > 0f) {
                val viewportCenter = (listState.layoutInfo.viewportStartOffset + listState.layoutInfo.viewportEndOffset) / 2f
                val itemCenter = updatedItem.offset + updatedItem.size / 2f
                listState.animateScrollBy(itemCenter - viewportCenter)
            }
        }
    }
}

/**
 * Opens a notification from whichever group is physically centred in the carousel, not from a
 * highlighted-group index. notificationIndex picks the notification within that group, clamped
 * into range. The callback is not called when there are no groups or the centred group has no
 * notifications.
 */
internal fun openCenteredNotification(
    groups: List<AppNotificationGroup>,
    notificationIndex: Int,
    onOpenNotification: (NotificationItem) -> Unit,
    listState: LazyListState
) {
    if (groups.isEmpty()) return

    // The clamp covers the case where groups has shrunk but the list has not yet been laid out
    // again, so the centred index could point past the new end.
    val selectedIndex = listState.getCenteredItemIndex().coerceIn(0, groups.lastIndex)
    val centeredGroup = groups.getOrNull(selectedIndex) ?: return
    if (centeredGroup.notifications.isEmpty()) return

    // Example with 3 notifications: an index of 5 becomes 2 and an index of -1 becomes 0.
    val clampedIndex = notificationIndex.coerceIn(0, centeredGroup.notifications.lastIndex)
    val notification = centeredGroup.notifications.getOrNull(clampedIndex)
        ?: centeredGroup.notifications.firstOrNull()
        ?: return
    onOpenNotification(notification)
}

/**
 * Uses the same selection rule as openCenteredNotification (centred group, clamped notification
 * index), but hands only the notification's key to onDismissNotification.
 */
internal fun dismissCenteredNotification(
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

// Card for one app's notification group: header, navigation hint and a snapping row of notifications.
@Composable
internal fun AppNotificationGroupCard3D(
    group: AppNotificationGroup,
    rank: Int,
    rotationX: Float,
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
    // Each card has its own row state, remembered inside this composable. The horizontal position
    // therefore lives only as long as the card stays composed in the outer lazy list.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    // The snap fling makes every horizontal fling settle with one notification aligned, which the
    // centring maths below relies on.
    val snapBehavior = androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior(lazyListState = listState)

    // Scroll the highlighted notification to the centre of the row unless it is already there
    androidx.compose.runtime.LaunchedEffect(isFocused, highlightedNotificationIndex, group.notifications.size) {
        // Unfocused cards never auto-scroll. While a drag or fling is in progress the effect also
        // does nothing, so it does not fight the user's gesture.
        if (isFocused && !listState.isScrollInProgress && group.notifications.isNotEmpty()) {
            // An out-of-range highlight, such as -1 or a value equal to the size, is ignored
            // instead of being clamped.
            if (highlightedNotificationIndex in 0 until group.notifications.size) {
                val layout = listState.layoutInfo
                val visible = layout.visibleItemsInfo
                if (visible.isNotEmpty()) {
                    val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2f
                    // Uses the same nearest-midpoint measure as getCenteredItemIndex, but applied
                    // to this card's horizontal row.
                    val centeredVisibleIndex = visible.minByOrNull { item ->
                        kotlin.math.abs(item.offset + item.size / 2f - center)
                    }?.index
                    // Returning early avoids restarting an animation for an index that is already
                    // centred, for example one just reported by the selection effect below after a
                    // swipe.
                    if (centeredVisibleIndex == highlightedNotificationIndex) return@LaunchedEffect
                }
                // The item's start lands at the start of the content area. Because the side
                // padding equals the gap left by the item width fraction, this centres it.
                // Example: a 1000px row with 0.88 width gives 60px padding and an 880px card
                // spanning 60..940, whose centre is 500.
                listState.animateScrollToItem(highlightedNotificationIndex)
            }
        }
    }

    // Report the slide nearest the centre as the selected notification.
    androidx.compose.runtime.LaunchedEffect(listState, isFocused, group.notifications.size) {
        // Only the focused card reports selection changes; the effect restarts whenever focus or
        // the notification count changes.
        if (!isFocused) return@LaunchedEffect
        // snapshotFlow re-evaluates whenever the row layout changes, and distinctUntilChanged
        // passes on only changes of the centred index. With no visible items it falls back to
        // firstVisibleItemIndex.
        androidx.compose.runtime.snapshotFlow {
            val layout = listState.layoutInfo
            val visible = layout.visibleItemsInfo
            if (visible.isEmpty()) {
                listState.firstVisibleItemIndex
            } else {
                val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2f
                visible.minByOrNull { item ->
                    kotlin.math.abs(item.offset + item.size / 2f - center)
                }?.index ?: listState.firstVisibleItemIndex
            }
        }.distinctUntilChanged().collect(AppNotificationGroupCard3DSelectCollector(group, highlightedNotificationIndex, onSelectNotificationIndex))
    }

    // A focused border is 1.5 times the theme width with a floor of 1.2dp. Example: a theme width
    // of 0.6 gives 0.9, raised to 1.2dp, while 2 gives 3dp. An unfocused border uses the theme
    // width unchanged.
    val borderW = if (isFocused) {
        val bw = theme.style.borderWidthDp
        (bw * 1.5f).coerceAtLeast(1.2f).dp
    } else {
        theme.style.borderWidthDp.dp
    }

    // graphicsLayer comes first in the chain, so tilt, scale and alpha affect the clip,
    // background, border and click area together. Padding comes last, so the whole card surface
    // stays clickable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // cameraDistance is in pixels. Scaling it by density keeps the perspective of the
                // rotationX tilt similar across screen densities.
                cameraDistance = density * 16.0f
                // this. selects the layer property, because the parameter of the same name would
                // otherwise shadow it.
                this.rotationX = rotationX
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
                // weight(1f) gives the left cluster all the leftover width, so the rank and clear
                // controls stay pinned to the right edge and a long app name is ellipsized.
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
                        // The unread count is shown exactly as the group supplies it, with no cap
                        // or formatting.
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
                    // The rank is shown as given, prefixed with "#".
                    Text(
                        text = "#$rank",
                        color = if (isFocused) theme.colors.primary else theme.colors.onSurfaceMuted.copy(alpha = 0.5f),
                        fontSize = if (isLarge) 10.sp else 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    
                    // Clear group button
                    if (group.hasClearable) {
                        // The button only appears when the group reports clearable content.
                        // onDismissGroup takes no argument, so the caller has already bound which
                        // group it clears.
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
                // Converts the 0-based highlight to the 1-based position shown, capped at the
                // count. Example with 3 notifications: highlight 2 shows "3 of 3", and highlight 5
                // also shows 3.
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
                    // This is static hint text only; key handling is attached to the outer
                    // LazyColumn through NotificationKeyHandler.
                    Text(
                        text = "[Space: Open · Del: Close]",
                        color = theme.colors.onSurfaceMuted,
                        fontSize = if (isLarge) 9.sp else 8.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }

            // BoxWithConstraints exposes the row's maximum width, which the centring inset below
            // is derived from.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                val rowDensity = LocalDensity.current
                val availableItemWidth = with(rowDensity) { maxWidth.toPx() }
                // A single notification fills the row. With several, each card takes 88% of the
                // width so the neighbouring cards peek in at the sides.
                val itemWidthFraction = if (group.notifications.size == 1) 1f else 0.88f
                val itemWidth = availableItemWidth * itemWidthFraction
                // Example: an available width of 1000px with several notifications gives an 880px
                // card and an inset of 60px on each side. With one notification the inset is 0.
                val centeringInsetPx = if (group.notifications.size > 1) {
                    ((availableItemWidth - itemWidth) / 2f).coerceAtLeast(0f)
                } else {
                    0f
                }
                // The inset is converted to dp and kept at least 2dp, so even a full-width single
                // card gets a small margin.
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
                    // Keying by notification key keeps each card's identity stable when
                    // notifications are inserted or removed, so the highlight and scroll position
                    // follow the right item.
                    itemsIndexed(
                        group.notifications,
                        key = { _, item -> item.key }
                    ) { notifIdx, notification ->
                        // The card is highlighted only while the group is focused and this is the highlighted
                        // index. Position is 1-based: index 0 with three notifications shows as 1 of 3.
                        NotificationCard3D(notification, isFocused && highlightedNotificationIndex == notifIdx, notifIdx + 1, group.notifications.size, isLarge, Modifier.fillParentMaxWidth(itemWidthFraction), NotificationItemSelectAction(onSelectNotificationIndex, notifIdx, onOpenNotification, notification), NotificationItemDismissAction(onDismissNotification, notification), NotificationActionExecutor)
                    }
                }
            }
        }
    }
}

// Draws a single notification card, with its title, subtitle, badges, actions and position counter.
@Composable
fun NotificationCard3D(
    item: NotificationItem,
    isActive: Boolean,
    index: Int,
    totalCount: Int,
    isGridItem: Boolean = false,
    modifier: Modifier = Modifier,
    onCardClick: () -> Unit,
    onDismiss: () -> Unit,
    onActionClick: (NotificationActionItem) -> Unit
) {
    val colors = VelvadorTheme.current.colors
    val cornerRadius = 6.dp

    // The active state changes the border colour, border width and background opacity together, so
    // the highlighted card stands out in the row.
    val borderColor = if (isActive) colors.primary else colors.border
    val borderWidth = if (isActive) 1.8.dp else 0.5.dp
    val backgroundColor = if (isActive) colors.surfaceVariant.copy(alpha = 0.98f) else colors.surfaceVariant.copy(alpha = 0.55f)

    // The caller's modifier is applied first, followed by the size minimums (larger for grid
    // items), clip, background, border, click handling and inner padding. Clip precedes background
    // so the fill follows the rounded corners.
    val cardModifier = modifier
        .widthIn(min = if (isGridItem) 275.dp else 260.dp)
        .heightIn(min = if (isGridItem) 155.dp else 135.dp)
        .clip(RoundedCornerShape(cornerRadius))
        .background(backgroundColor)
        .border(borderWidth, borderColor, RoundedCornerShape(cornerRadius))
        .clickable { onCardClick() }
        .padding(10.dp)

    Box(
        modifier = cardModifier,
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Title Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.title,
                        color = if (isActive) colors.primary else colors.onSurface,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        fontSize = (if (isGridItem) 12.sp else 11.sp),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Null or blank subtext is skipped. The !! below holds because isNullOrBlank
                    // returned false, which implies the value is not null.
                    if (!item.subText.isNullOrBlank()) {
                        Text(
                            text = item.subText!!,
                            color = colors.onSurfaceMuted,
                            fontFamily = FontFamily.Monospace,
                            fontSize = (if (isGridItem) 9.5.sp else 8.5.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The ACTIVE badge appears only when the row holds more than one card, because
                    // a single card needs no marker.
                    if (isActive && totalCount > 1) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(colors.primary.copy(alpha = 0.25f))
                                .border(0.5.dp, colors.primary, RoundedCornerShape(3.dp))
                                .padding(horizontal = 4.dp, vertical = 1.dp)
                        ) {
                            Text(
                                text = "ACTIVE",
                                color = colors.primary,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                                fontSize = (if (isGridItem) 8.5.sp else 7.5.sp)
                            )
                        }
                    }
                    // An empty time string hides the timestamp entirely rather than leaving a gap.
                    if (item.formattedTime.isNotEmpty()) {
                        Text(
                            text = item.formattedTime,
                            color = colors.onSurfaceMuted,
                            fontFamily = FontFamily.Monospace,
                            fontSize = (if (isGridItem) 9.sp else 8.sp)
                        )
                    }
                    // The small dismiss button only exists for clearable notifications; all others
                    // can only be opened.
                    if (item.isClearable) {
                        Box(
                            modifier = Modifier
                                .size(14.dp)
                                .clip(CircleShape)
                                .background(colors.surface.copy(alpha = 0.6f))
                                .clickable { onDismiss() },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "✕",
                                color = colors.onSurfaceMuted,
                                fontSize = (if (isGridItem) 9.sp else 8.sp),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // Content
            if (item.text.isNotBlank()) {
                // The spacer sits inside the check so a card without body text has no extra gap
                // under the title.
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = item.text,
                    color = colors.onSurface,
                    fontFamily = FontFamily.Monospace,
                    fontSize = (if (isGridItem) 11.5.sp else 10.5.sp),
                    lineHeight = (if (isGridItem) 16.sp else 14.5.sp),
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Spacer(modifier = Modifier.height(6.dp))

            // Actions Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                if (item.actions.isNotEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Only the first two actions get buttons; any further actions are not
                        // shown.
                        item.actions.take(2).forEach { action ->
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(colors.primary.copy(alpha = 0.15f))
                                    .border(0.5.dp, colors.primary.copy(alpha = 0.5f), RoundedCornerShape(3.dp))
                                    .clickable { onActionClick(action) }
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Text(
                                    text = action.title,
                                    color = colors.primary,
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = (if (isGridItem) 9.sp else 8.sp),
                                    maxLines = 1
                                )
                            }
                        }
                    }
                } else {
                    // With no actions the card shows an OPEN button that calls the same
                    // onCardClick as tapping the card, so the row is never empty.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(3.dp))
                            .background(colors.primary.copy(alpha = 0.1f))
                            .clickable { onCardClick() }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = "OPEN ↗",
                            color = colors.primary,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                            fontSize = (if (isGridItem) 9.sp else 8.sp)
                        )
                    }
                }

                // The position counter is shown only for multi-card rows. index is expected to be
                // 1-based, as the group card passes notifIdx + 1.
                if (totalCount > 1) {
                    Text(
                        text = "$index/$totalCount",
                        color = if (isActive) colors.secondary else colors.onSurfaceMuted.copy(alpha = 0.5f),
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        fontSize = (if (isGridItem) 9.sp else 8.sp)
                    )
                }
            }
        }
    }
}

/**
 * Scrolling marquee text component.
 */
@Composable
fun MarqueeText(
    text: String,
    textColor: Color,
    spacing: Int,
    fontFamily: FontFamily
) {
    // This stays null until the first text layout, so the first frame animates with a width of 0.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    val density = androidx.compose.ui.platform.LocalDensity.current
    
    // textLayoutResult?.size?.width is in Pixels (Int). Converting to dp and adding 24.dp spacing.
    val width = textLayoutResult?.size?.width ?: 0
    // One scroll cycle is the text's pixel width converted to dp plus 24dp. Example: 300px at
    // density 2 gives 150dp + 24dp = 174dp, so the offset runs from 0 to 174.
    val cycleWidthDp = with(density) { width.toDp() } + 24.dp

    val infiniteTransition = rememberInfiniteTransition(label = "marquee")
    // The duration is 12ms per pixel of text width, so 300px takes 3600ms. Before layout the
    // fallback width of 100 gives 1200ms. Restart jumps the offset back to 0 at the end of each
    // cycle.
    val offset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = cycleWidthDp.value,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = (textLayoutResult?.size?.width ?: 100) * 12, // Speed based on text length
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "marqueeOffset"
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(0.dp))
            .background(Color.Black)
            .graphicsLayer {
                // The offset is held in dp units, so it is converted to pixels here. The negative
                // value slides the row to the left.
                translationX = -offset.dp.toPx()
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.dp)
    ) {
        // The first copy reports its measured layout. Storing the result changes state, so the
        // composable recomposes with the real width as the cycle target and duration.
        Text(
            text = text,
            color = textColor,
            fontFamily = fontFamily,
            fontSize = 10.sp,
            letterSpacing = 1.2.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
            onTextLayout = { result ->
                textLayoutResult = result
            }
        )
        // A second copy follows the first, so text keeps entering from the right while the first
        // copy scrolls off. softWrap false keeps it on one line at full width.
        Text(
            text = text,
            color = textColor,
            fontFamily = fontFamily,
            fontSize = 10.sp,
            letterSpacing = 1.2.sp,
            maxLines = 1,
            softWrap = false
        )
    }
}

// Permission notice card: a bordered box holding a warning heading, an
// explanation of the notification listener, and a button that requests
// the permission.
@Composable
private fun PermissionNoticeCard(onRequestPermission: () -> Unit) {
    val theme = VelvadorTheme.current
    // The outer padding comes before the clip, so it acts as a margin outside the warning border.
    // The inner padding comes after the border and keeps the content away from it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(theme.colors.surface.copy(alpha = 0.85f))
            .border(
                width = 1.dp,
                color = theme.colors.warning.copy(alpha = 0.6f),
                shape = RoundedCornerShape(8.dp)
            )
            .padding(16.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "\udb80\udc9a NOTIFICATION ACCESS REQUIRED",
                color = theme.colors.warning,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Workspace 4 consolidates phone notifications in a 3D turntable carousel.\nEnable Notification Access in Android Settings to stream active alerts here.",
                color = theme.colors.onSurface,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 14.sp,
                textAlign = TextAlign.Center
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping the button only calls onRequestPermission; the caller decides how access
                // is requested.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(theme.colors.primary)
                        .clickable { onRequestPermission() }
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = "ENABLE LISTENER",
                        color = theme.colors.surface,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Entry point of the hub. It wires the caller's indices and callbacks to a vertical carousel and
 * keeps them in sync through four effects: one for external commands, one that scrolls to the
 * highlighted group, one that watches the scroll position, and a one-time refresh. It then lays
 * out the header and a body chosen by permission and content.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NotificationHubView(
    groups: List<AppNotificationGroup>,
    hasPermission: Boolean,
    isDemoMode: Boolean,
    highlightedGroupIndex: Int,
    highlightedNotifIndex: Int,
    commandsFlow: kotlinx.coroutines.flow.SharedFlow<CarouselNavCommand>? = null,
    onHighlightedGroupChanged: (Int) -> Unit,
    onHighlightedNotifChanged: (Int) -> Unit,
    onOpenNotification: (NotificationItem) -> Unit,
    onDismissNotification: (String) -> Unit,
    onDismissGroup: (String) -> Unit,
    onDismissAll: () -> Unit,
    onRefresh: () -> Unit,
    onToggleDemo: () -> Unit,
    onOpenListenerSettings: () -> Unit,
    isLarge: Boolean = false,
    isStatusBarHidden: Boolean = false,
    modifier: Modifier = Modifier
) {
    val theme = VelvadorTheme.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Starts at 0 and is set once the carousel container has been measured. The same state object
    // is handed to scrollToCenterItem, the key handler and the item factory, so all of them read
    // one height.
    val carouselHeightPx = remember { mutableFloatStateOf(0f) }
    val listState = rememberLazyListState()
    val flingBehavior = rememberSnapFlingBehavior(listState)
    // The total is recomputed only when a groups list not equal to the previous one arrives, not
    // on every recomposition.
    val totalNotifications = remember(groups) { groups.sumOf { it.notifications.size } }
    // rememberUpdatedState lets the long-running collectors below read the latest groups and
    // indices without their effects having to restart.
    val currentGroups by rememberUpdatedState(groups)
    val currentHighlightedGroupIndex by rememberUpdatedState(highlightedGroupIndex)
    val currentHighlightedNotifIndex by rememberUpdatedState(highlightedNotifIndex)

    // The collection restarts when the flow instance or the group count changes. Each command is
    // passed to a NotificationHubViewCarouselNavCollector built with the latest groups and
    // notification index. A null flow collects nothing.
    LaunchedEffect(commandsFlow, groups.size) {
        commandsFlow?.collect { command ->
            NotificationHubViewCarouselNavCollector(currentGroups, listState, onHighlightedGroupChanged, scope, carouselHeightPx, currentHighlightedNotifIndex, onOpenNotification).emit(command)
        }
    }

    LaunchedEffect(highlightedGroupIndex, groups.size) {
        // Empty lists and out-of-range indices are ignored, so a stale index from the caller never
        // triggers a scroll.
        if (groups.isNotEmpty() && highlightedGroupIndex in groups.indices) {
            val centered = listState.getCenteredItemIndex()
            // This skips the scroll when the group is already centred. Scrolling reports the new
            // centre through onHighlightedGroupChanged, which updates highlightedGroupIndex and relaunches
            // this effect.
            if (centered != highlightedGroupIndex) {
                scrollToCenterItem(groups, onHighlightedGroupChanged, scope, listState, carouselHeightPx, highlightedGroupIndex)
            }
        }
    }

    // The effect is keyed only on listState, so it runs for the lifetime of that state. Every
    // change of the first visible index or its offset is handed to a
    // NotificationHubViewCenteredGroupCollector with the current groups and highlighted group.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }.collect { position ->
            NotificationHubViewCenteredGroupCollector(currentGroups, currentHighlightedGroupIndex, onHighlightedGroupChanged, listState).emit(position)
        }
    }

    // The Unit key never changes, so onRefresh runs once when the hub first enters composition.
    LaunchedEffect(Unit) {
        onRefresh()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header / Control panel
            val appCount = groups.size
            // The clear-all control appears if at least one group has clearable content.
            val hasAnyClearables = groups.any { it.hasClearable }

            NotificationHubHeader(
                totalNotifications,
                appCount,
                hasAnyClearables,
                onDismissAll
            )

            // Carousel Content
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // The measured height is written into the shared state only when it is positive
                // and different from the stored value. A 0 measurement is ignored and repeated
                // recompositions do not rewrite the same number.
                val containerHeightPx = with(density) { maxHeight.toPx() }
                if (containerHeightPx > 0f && carouselHeightPx.value != containerHeightPx) {
                    carouselHeightPx.value = containerHeightPx
                }

                // Missing permission takes priority over everything; only with permission granted
                // does an empty list show the empty card instead of the carousel.
                if (!hasPermission) {
                    PermissionNoticeCard(onOpenListenerSettings)
                } else if (groups.isEmpty()) {
                    EmptyNotificationsCard()
                } else {
                    // Padding so the middle item can sit in the center of the carousel
                    val sideVerticalPadding = if (carouselHeightPx.value > 0f) {
                        with(density) {
                            // The padding is half the container height minus half of a 220dp card,
                            // with a 16dp floor, so the first and last cards can reach the centre.
                            // Example at density 2: a 1000px container gives 500 - 220 = 280px,
                            // which is 140dp. A 300px container gives -70, raised to 32px. Before
                            // measurement the padding is 100dp.
                            val padPx = (carouselHeightPx.value / 2f - 220.dp.toPx() / 2f).coerceAtLeast(16.dp.toPx())
                            padPx.toDp()
                        }
                    } else {
                        100.dp
                    }

                    // The width is capped at 680dp on wide screens. focusable lets the list take
                    // focus, so keys can reach the NotificationKeyHandler, which receives the
                    // current groups, list state, scope and shared height.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = 680.dp)
                            .fillMaxHeight()
                            .focusable()
                            .onKeyEvent(NotificationKeyHandler(groups, highlightedNotifIndex, onHighlightedNotifChanged, listState, onHighlightedGroupChanged, scope, carouselHeightPx, onOpenNotification, onDismissNotification)),
                        state = listState,
                        contentPadding = PaddingValues(
                            start = 12.dp,
                            top = sideVerticalPadding,
                            end = 12.dp,
                            bottom = sideVerticalPadding
                        ),
                        reverseLayout = false,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        flingBehavior = flingBehavior
                    ) {
                        // Keying by package name keeps each group card's identity, and its
                        // remembered row state, when groups reorder. The factory's result is
                        // invoked with the item scope and the index.
                        itemsIndexed(groups, key = { _, group -> group.packageName }) { index, _ ->
                            NotificationGroupCardItem(groups, listState, highlightedNotifIndex, isLarge, onOpenNotification, onDismissNotification, carouselHeightPx, groups, onHighlightedGroupChanged, scope, onHighlightedNotifChanged, onDismissGroup)(this, index)
                        }
                    }
                }
            }
        }
    }
}

// Header row of the notification hub: the alert and app count label and the clear-all control.
@Composable
private fun NotificationHubHeader(
    alertCount: Int,
    appCount: Int,
    showClear: Boolean,
    onClearAll: () -> Unit
) {
    val theme = VelvadorTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed spacer fills the left slot of SpaceBetween, so the stats box sits between it
        // and the clear button instead of hugging the left edge.
        Spacer(Modifier.width(55.dp))

        // Center stats
        if (alertCount > 0) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(theme.colors.surfaceVariant.copy(alpha = 0.8f))
                    .border(0.5.dp, theme.colors.secondary, RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "$alertCount alert${if (alertCount != 1) "s" else ""} · $appCount app${if (appCount == 1) "" else "s"}",
                    color = theme.colors.secondary,
                    fontSize = 9.5.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }

        // Right clear button
        if (showClear) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(theme.colors.error.copy(alpha = 0.15f))
                    .border(0.5.dp, theme.colors.error.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                    .clickable { onClearAll() }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "✕ CLEAR",
                    color = theme.colors.error,
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Centred placeholder card shown when access is granted but there are no groups. It uses the same
 * rounded-border style as the other cards, with muted explanatory text.
 */
@Composable
private fun EmptyNotificationsCard() {
    VelvadorTheme.current.let { theme ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(theme.colors.surface.copy(alpha = 0.6f))
                .border(0.5.dp, theme.colors.border, RoundedCornerShape(8.dp))
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "\udb80\udc9a ALL CAUGHT UP",
                    color = theme.colors.tertiary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = "No active notifications at the moment.\nIncoming alerts from Calendar, SMS, WhatsApp, and Email will stream here.",
                    color = theme.colors.onSurfaceMuted,
                    fontSize = 9.5.sp,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                    lineHeight = 14.sp
                )
            }
        }
    }
}

/**
 * Writes the shared carousel height; the counterpart of readCarouselHeightPx.
 */
private fun setCarouselHeightPx(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
