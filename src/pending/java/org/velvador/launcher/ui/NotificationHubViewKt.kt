package org.velvador.launcher.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlinx.coroutines.flow.SharedFlow
import org.velvador.launcher.model.AppNotificationGroup
import org.velvador.launcher.model.NotificationItem
import org.velvador.launcher.theme.VelvadorTheme

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NotificationHubView(
    groups: List<AppNotificationGroup>,
    hasPermission: Boolean,
    isDemoMode: Boolean,
    highlightedGroupIndex: Int,
    highlightedNotificationIndex: Int,
    carouselCommands: kotlinx.coroutines.flow.SharedFlow<CarouselNavCommand>? = null,
    onSelectGroup: (Int) -> Unit,
    onSelectNotificationIndex: (Int) -> Unit,
    onOpenNotification: (NotificationItem) -> Unit,
    onDismissNotification: (String) -> Unit,
    onDismissGroup: (String) -> Unit,
    onDismissAll: () -> Unit,
    onRefresh: () -> Unit,
    onToggleDemoMode: () -> Unit,
    onRequestPermission: () -> Unit,
    isLarge: Boolean = false,
    modifier: Modifier = Modifier
) {
    val theme = VelvadorTheme.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val carouselHeightPx = remember { mutableFloatStateOf(0f) }
    val listState = rememberLazyListState()
    val flingBehavior = rememberSnapFlingBehavior(listState)
    // Recomputed only when a different groups list is passed in.
    val totalNotifications = remember(groups) { groups.sumOf { it.notifications.size } }

    // Restarts the collector when the number of groups changes, so the index bounds checked below
    // match the current list.
    LaunchedEffect(carouselCommands, groups.size) {
        carouselCommands?.collect { command ->
            when (command) {
                CarouselNavCommand.PREV -> {
                    val targetIndex = listState.getCenteredItemIndex() - 1
                    if (targetIndex in groups.indices) {
                        scrollToCenterItem(groups, onSelectGroup, scope, listState, carouselHeightPx, targetIndex)
                    }
                }
                CarouselNavCommand.NEXT -> {
                    val targetIndex = listState.getCenteredItemIndex() + 1
                    if (targetIndex in groups.indices) {
                        scrollToCenterItem(groups, onSelectGroup, scope, listState, carouselHeightPx, targetIndex)
                    }
                }
                CarouselNavCommand.LAUNCH_CENTERED -> {
                    val centeredIndex = listState.getCenteredItemIndex()
                    if (groups.isNotEmpty() && centeredIndex in groups.indices) {
                        val notifications = groups[centeredIndex].notifications
                        if (highlightedNotificationIndex in notifications.indices) {
                            onOpenNotification(notifications[highlightedNotificationIndex])
                        } else if (highlightedNotificationIndex == -1 && notifications.isNotEmpty()) {
                            onOpenNotification(notifications.first())
                        }
                    }
                }
                else -> Unit
            }
        }
    }

    LaunchedEffect(highlightedGroupIndex, groups.size) {
        if (groups.isNotEmpty() && highlightedGroupIndex in groups.indices) {
            val centered = listState.getCenteredItemIndex()
            // This skips the scroll when the group is already centred. Scrolling reports the new
            // centre through onSelectGroup, which updates highlightedGroupIndex and relaunches
            // this effect.
            if (centered != highlightedGroupIndex) {
                scrollToCenterItem(groups, onSelectGroup, scope, listState, carouselHeightPx, highlightedGroupIndex)
            }
        }
    }

    LaunchedEffect(listState) {
        // Emits on every change of scroll position, so a manual drag or fling that lands on a new
        // card also updates the selected group.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }.collect {
            val centeredIndex = listState.getCenteredItemIndex()
            if (groups.isNotEmpty()) {
                if (centeredIndex in groups.indices && centeredIndex != highlightedGroupIndex) {
                    onSelectGroup(centeredIndex)
                }
            }
        }
    }

    // Keyed on Unit, so the refresh runs once when the view first enters composition.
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
            val totalAppsWithClearables = groups.size
            val hasAnyClearables = groups.any { it.hasClearable }

            NotificationHubHeader(
                totalNotifications,
                totalAppsWithClearables,
                hasAnyClearables,
                onDismissAll
            )

            // Carousel Content
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center
            ) {
                val containerHeightPx = with(density) { maxHeight.toPx() }
                // The height is state written during composition. Writing only on a real change
                // keeps it from forcing another recomposition on every pass. A zero height is
                // ignored so the 100dp fallback stays until a real size is measured.
                if (containerHeightPx > 0f && carouselHeightPx.value != containerHeightPx) {
                    carouselHeightPx.value = containerHeightPx
                }

                // Permission is checked before emptiness, so without permission the empty-state
                // card is never shown.
                if (!hasPermission) {
                    PermissionNoticeCard(onRequestPermission)
                } else if (groups.isEmpty()) {
                    EmptyNotificationsCard()
                } else {
                    // Padding so the middle item can sit in the center of the carousel
                    val sideVerticalPadding = if (carouselHeightPx.value > 0f) {
                        with(density) {
                            // Offsets the list by half the container minus half of a 220dp card,
                            // so a card of that height sits centred, with a floor of 16dp. For
                            // example, at density 2 with an 800px container: 400px - 220px =
                            // 180px, which is 90dp of top and bottom padding.
                            val padPx = (carouselHeightPx.value / 2f - 220.dp.toPx() / 2f).coerceAtLeast(16.dp.toPx())
                            padPx.toDp()
                        }
                    } else {
                        100.dp
                    }

                    // focusable() lets the list receive focus, which onKeyEvent needs before any
                    // key reaches it.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = 680.dp)
                            .fillMaxHeight()
                            .focusable()
                            .onKeyEvent { keyEvent ->
                                if (keyEvent.type == KeyEventType.KeyDown) {
                                    val centeredIndex = listState.getCenteredItemIndex()
                                    val currentGroup = groups.getOrNull(centeredIndex)

                                    if (currentGroup == null) {
                                        // With no centred group, the key is left unhandled so it
                                        // can propagate.
                                        false
                                    } else {
                                        val itemCount = currentGroup.notifications.size

                                        when (keyEvent.key) {
                                            Key.DirectionDown -> {
                                                // Down stops at the last notification of the centred
                                                // group. Up can go one step past the first
                                                // notification, to -1.
                                                if (highlightedNotificationIndex < itemCount - 1) {
                                                    onSelectNotificationIndex(highlightedNotificationIndex + 1)
                                                }
                                                // Arrow keys are consumed even at a boundary, so the
                                                // press is not passed on to other key handlers.
                                                true
                                            }
                                            Key.DirectionUp -> {
                                                if (highlightedNotificationIndex > -1) {
                                                    onSelectNotificationIndex(highlightedNotificationIndex - 1)
                                                }
                                                true
                                            }
                                            Key.DirectionRight -> {
                                                val targetIndex = centeredIndex + 1
                                                if (targetIndex < groups.size) {
                                                    scrollToCenterItem(groups, onSelectGroup, scope, listState, carouselHeightPx, targetIndex)
                                                }
                                                true
                                            }
                                            Key.DirectionLeft -> {
                                                // Left first returns from a notification to group
                                                // level (-1). Only a second Left, pressed at group
                                                // level, moves to the previous group.
                                                if (highlightedNotificationIndex > -1) {
                                                    onSelectNotificationIndex(-1)
                                                } else {
                                                    val targetIndex = centeredIndex - 1
                                                    if (targetIndex >= 0) {
                                                        // Move to the previous group
                                                        scrollToCenterItem(groups, onSelectGroup, scope, listState, carouselHeightPx, targetIndex)
                                                    }
                                                }
                                                true
                                            }
                                            Key.Enter, Key.NumPadEnter -> {
                                                val item = currentGroup.notifications.getOrNull(highlightedNotificationIndex)
                                                if (item != null) {
                                                    onOpenNotification(item)
                                                    true
                                                } else {
                                                    // At group level (-1), Enter finds no item here and
                                                    // is not consumed. The CarouselNavCommand.LAUNCH_CENTERED path
                                                    // opens the first notification instead.
                                                    false
                                                }
                                            }
                                            Key.Delete -> {
                                                val item = currentGroup.notifications.getOrNull(highlightedNotificationIndex)
                                                if (item != null) {
                                                    onDismissNotification(item.id)
                                                    true
                                                } else {
                                                    false
                                                }
                                            }
                                            else -> false
                                        }
                                    }
                                } else {
                                    false
                                }
                            },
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
                        // Keying by packageName keeps each card's state with its group when the
                        // list changes. Compose rejects duplicate keys, so package names must be
                        // unique within groups.
                        itemsIndexed(groups, key = { _, group -> group.packageName }) { index, group ->
                            val isHighlighted = index == listState.getCenteredItemIndex()
                            // With isLarge set, every card uses the enlarged layout, not just the
                            // centred one.
                            val bigSize = if (isLarge) true else isHighlighted
                            // The enlarged card shows the newest two notifications, and
                            // hiddenCount reports how many come before them. For example, 5
                            // notifications gives start 3 and shows indices 3 and 4, with 3
                            // hidden. With 2 or fewer, start is 0 and all are shown.
                            val visibleStartIndex = if (bigSize) {
                                if (group.notifications.size > 2) (group.notifications.size - 2).coerceAtLeast(0) else 0
                            } else {
                                group.notifications.size.coerceAtMost(2)
                            }
                            // Clamping to the list size keeps subList in range. With 0
                            // notifications, start and end are both 0 and the slice is empty.
                            val visibleEndIndex = min(group.notifications.size, visibleStartIndex + 2)
                            val visibleNotifs = group.notifications.subList(visibleStartIndex, visibleEndIndex)

                            NotificationCard(
                                group = group,
                                isHighlighted = isHighlighted,
                                isLarge = isLarge,
                                highlightedNotificationIndex = highlightedNotificationIndex,
                                visibleNotifications = visibleNotifs,
                                hiddenCount = visibleStartIndex,
                                onNotificationClick = { idx ->
                                    if (isHighlighted) {
                                        // idx counts within the visible slice, so
                                        // visibleStartIndex is added back to address the full
                                        // notifications list.
                                        onSelectNotificationIndex(visibleStartIndex + idx)
                                        onOpenNotification(group.notifications[visibleStartIndex + idx])
                                    } else {
                                        scrollToCenterItem(groups, onSelectGroup, scope, listState, carouselHeightPx, index)
                                    }
                                },
                                onNotificationDismiss = { item ->
                                    onDismissNotification(item.id)
                                },
                                onClearGroup = {
                                    onDismissGroup(group.packageName)
                                },
                                onSelectGroup = {
                                    if (isHighlighted) {
                                        // Tapping the centred card opens its first notification.
                                        // Tapping any other card only scrolls it to the centre.
                                        onOpenNotification(group.notifications.first())
                                    } else {
                                        scrollToCenterItem(groups, onSelectGroup, scope, listState, carouselHeightPx, index)
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
