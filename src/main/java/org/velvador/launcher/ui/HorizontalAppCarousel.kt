/*
 * Renders a wrap-around, snapping row of app cards for one workspace, plus the dialog for removing
 * or uninstalling one of those apps. HorizontalAppCarousel repeats the app list many times in a
 * LazyRow and maps each virtual position back to a real app with a non-negative modulo, so the row
 * seems endless. The centred card is measured from the latest layout, and taps and
 * hardware-keyboard commands from commandsFlow act on it: selecting the centre launches its app,
 * and any other target is reached by scrolling the shortest way round the loop. EnlargedAppCard3D
 * draws each card, and ConfirmRemoveAppModal appears while appPendingRemoval is non-null.
 */
package org.velvador.launcher.ui

import android.content.res.Configuration
import android.os.Build
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlin.math.abs
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.theme.VelvadorTheme

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HorizontalAppCarousel(
    apps: List<AppInfo>,
    activeWorkspace: Int,
    pinnedPackages: Set<String> = emptySet(),
    notificationCounts: Map<String, Int> = emptyMap(),
    hasExcludedApps: Boolean = false,
    isAllAppsLoading: Boolean = false,
    /** Hardware keyboard navigation commands. */
    commandsFlow: SharedFlow<CarouselNavCommand>? = null,
    onLaunchApp: (AppInfo) -> Unit,
    onCenterApp: (AppInfo) -> Unit = {},
    onToggleFavorite: (AppInfo) -> Unit = {},
    onRemoveFromWorkspace: (AppInfo) -> Unit = {},
    onUninstall: (AppInfo) -> Unit = {},
    onResetExcluded: () -> Unit = {},
    onOpenLauncher: () -> Unit = {},
    appPendingRemoval: AppInfo? = null,
    onRequestRemove: (AppInfo) -> Unit = {},
    onDismissRemove: () -> Unit = {},
    isStatusBarHidden: Boolean = false,
    modifier: Modifier = Modifier
) {
    val t = VelvadorTheme.current
    val listState = rememberLazyListState()
    val flingBehavior = rememberSnapFlingBehavior(listState)
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    
    // Infinite loop scrolling: use a large item count and wrap indices
    val isInfinite = apps.size > 1
    // With two or more apps the list is repeated 60 times. One app gets no repetition, so a single
    // card cannot scroll into copies of itself.
    val LOOP_MULTIPLIER = if (isInfinite) 60 else 1
    // For 7 apps this gives 420 virtual items and a centerBase of 30 * 7 = 210. With no apps the
    // count is 0, so the LazyRow item lambda never runs and its modulo by apps.size is never
    // reached.
    val infiniteCount = apps.size * LOOP_MULTIPLIER
    // centerBase is a multiple of apps.size, so it maps to real index 0. It leaves about 30 full
    // loops on each side before either end of the finite list can be reached.
    val centerBase = if (isInfinite) (LOOP_MULTIPLIER / 2) * apps.size else 0

    // Initial scroll position: Reset scroll position to centered infinite carousel index when workspace changes or apps load
    LaunchedEffect(activeWorkspace, apps.isNotEmpty(), apps.size) {
        if (apps.isNotEmpty()) {
            // scrollToItem with no offset makes virtual centerBase (real app 0) the first visible
            // item. It is not yet centred in the viewport.
            listState.scrollToItem(centerBase)
        }
    }

    // The modal shows whenever appPendingRemoval is non-null. Both actions call onDismissRemove before the
    // remove or uninstall callback.
    if (appPendingRemoval != null) {
        ConfirmRemoveAppModal(
            app = appPendingRemoval, workspace = activeWorkspace,
            onConfirm = { app -> onDismissRemove(); onRemoveFromWorkspace(app) },
            onUninstall = { app -> onDismissRemove(); onUninstall(app) },
            onDismiss = onDismissRemove
        )
    }

    // The helper functions below are local functions, so they see the current listState, apps and
    // density. The command collector, the card click handlers and the item lambda share them.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        // Helper functions to determine virtual index from scroll state
        fun getVirtualCenterIndex(): Int? {
            // The result comes from the most recent layout pass. It can lag behind an in-flight
            // scroll, and it is empty before the first layout.
            val layoutInfo = listState.layoutInfo
            if (layoutInfo.visibleItemsInfo.isEmpty()) return null

            val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
            // This picks the visible item whose midpoint is nearest the viewport midpoint. On a
            // tie, minByOrNull keeps the first of the tied items.
            return layoutInfo.visibleItemsInfo.minByOrNull { item ->
                val itemCenter = item.offset + item.size / 2
                abs(itemCenter - viewportCenter)
            }?.index
        }

        // Returns null until the row has been laid out, and returns null whenever there are no
        // apps.
        fun getRealCenterIndex(): Int? {
            val vIdx = getVirtualCenterIndex() ?: return null
            // The double modulo keeps the result in 0 until apps.size even for negative input. For
            // 5 apps, virtual 152 gives 2.
            return if (apps.isEmpty()) null else (vIdx % apps.size + apps.size) % apps.size
        }

        // Scrolls the shortest way around the loop to the given real index
        suspend fun scrollToTarget(targetReal: Int, animate: Boolean = true) {
            // Does nothing when there are no apps or no layout yet, so an early command is simply
            // dropped.
            if (apps.isEmpty()) return
            val current = getVirtualCenterIndex() ?: return

            // stepsForward counts steps toward higher virtual indices and stepsBackward counts steps
            // toward lower ones, both taken around the loop. For 5 apps, with the centre on
            // virtual 150 (real 0) and a target of 4, stepsForward = 4 and stepsBackward = 1, so the
            // result is -1.
            val stepsForward = ((targetReal - current) % apps.size + apps.size) % apps.size
            val stepsBackward = ((current - targetReal) % apps.size + apps.size) % apps.size

            // On a tie the code moves forward. For 4 apps with a target 2 steps away in either
            // direction, moveSteps is +2.
            val moveSteps = if (stepsForward <= stepsBackward) stepsForward else -stepsBackward

            // Animate the slide step by step
            val step = if (moveSteps > 0) 1 else -1
            // Scrolling to an item puts it at the start of the row; this offset centres it instead.
            val centerOffset = listState.layoutInfo.let { -(it.viewportSize.width - (it.visibleItemsInfo.firstOrNull()?.size ?: 0)) / 2 }
            // When moveSteps is 0, the range 1..0 is empty and no scrolling happens. Each step is
            // its own scroll, so a 3-step move makes three separate animations rather than one
            // long slide.
            for (i in 1..abs(moveSteps)) {
                val nextVal = current + (i * step)
                if (animate) {
                    // The target is computed from the starting centre plus the step count, not
                    // from where the previous step actually landed.
                    listState.animateScrollToItem(nextVal, centerOffset)
                    // After each step the row nudges 4dp further in the direction of travel and
                    // then back, which gives a small overshoot on every card.
                    val bumpPx = with(density) { 4.dp.toPx() }
                    val sign = if (step > 0) 1f else -1f
                    listState.animateScrollBy(bumpPx * sign)
                    listState.animateScrollBy(-bumpPx * sign)
                } else {
                    // Without animation every intermediate item is still visited through an
                    // instant scrollToItem. The final position is the same as in the animated
                    // path.
                    listState.scrollToItem(nextVal, centerOffset)
                }
            }
        }

        // Collect commands and scroll step by step
        LaunchedEffect(commandsFlow, apps) {
            // collect suspends for as long as this effect lives. A change to commandsFlow or apps
            // cancels it and starts a new collection. Commands are handled one after another, so a
            // Move waits for the previous scroll to finish before the next command is read.
            commandsFlow?.collect { command ->
                if (apps.isEmpty()) return@collect
                // Command types other than these three are ignored.
                when (command) {
                    is CarouselNavCommand.Move -> scrollToTarget(
                        targetReal = ((getRealCenterIndex() ?: 0) + command.delta).let { ((it % apps.size) + apps.size) % apps.size },
                        animate = true
                    )
                    is CarouselNavCommand.Select -> {
                        // Launches the app under the current centre. If there is no layout yet, or
                        // the index is out of range, the command is dropped.
                        onLaunchApp(apps.getOrNull(getRealCenterIndex() ?: return@collect) ?: return@collect)
                    }
                    is CarouselNavCommand.JumpToChar -> {
                        val char = command.char
                        val virtualCenter = getVirtualCenterIndex() ?: return@collect
                        val realCenter = ((virtualCenter % apps.size) + apps.size) % apps.size
                        // Jump to the app whose label starts closest to the typed character
                        var bestMatch = -1
                        var minDistance = Int.MAX_VALUE
                        // This is a linear scan of every app. With a non-empty list, the first app
                        // always sets bestMatch, because any distance is below Int.MAX_VALUE.
                        for (i in 0 until apps.size) {
                            val label = apps[i].label.uppercase()
                            // Labels are compared by their first letter or digit after
                            // uppercasing, so leading symbols or spaces are skipped. A label with
                            // neither counts as a space.
                            val firstChar = label.find { it.isLetterOrDigit() } ?: ' '
                            val distance = abs(firstChar.code - char.code)
                            // The comparison is strict, so on equal distances the earliest app in
                            // the list wins. Typing M against labels Maps and Notes gives
                            // distances 0 and 1, so Maps is chosen.
                            if (distance < minDistance) {
                                minDistance = distance
                                bestMatch = i
                            }
                        }
                        val targetReal = if (bestMatch >= 0) bestMatch else realCenter
                        // The jump is not animated, so a far target is reached through instant
                        // item scrolls with no bump effect.
                        scrollToTarget(targetReal = targetReal, animate = false)
                    }
                    else -> {}
                }
            }
        }

        // Native snapping container
        LazyRow(
            state = listState,
            modifier = Modifier.fillMaxWidth(),
            flingBehavior = flingBehavior,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Each virtual index maps to real index (virtualIndex mod size). For 5 apps, virtual
            // 153 shows app 3.
            items(infiniteCount) { virtualIndex ->
                val realIndex = if (apps.isEmpty()) 0 else ((virtualIndex % apps.size) + apps.size) % apps.size
                // Before the first layout, no centre can be measured, so the first visible item
                // stands in as the centre.
                val vCenter = getVirtualCenterIndex() ?: listState.firstVisibleItemIndex
                val isCentered = virtualIndex == vCenter
                
                val stepsForward = ((virtualIndex - vCenter) % apps.size + apps.size) % apps.size
                val stepsBackward = ((vCenter - virtualIndex) % apps.size + apps.size) % apps.size
                // This is the signed shortest distance from the centre around the loop. Its size
                // is at most apps.size / 2.
                val loopDistance = if (stepsForward <= stepsBackward) stepsForward else -stepsBackward
                
                // Because the distance is never more than half the list, the placeholder branch
                // only happens with 50 or more apps. In that case cards 25 or more steps away
                // round the loop are drawn as empty boxes instead of full cards.
                if (abs(loopDistance) >= 25) {
                    // Lightweight invisible placeholder for far-away items
                    val w = if (isStatusBarHidden) {
                        if (isCentered) 108.dp else 98.dp
                    } else {
                        if (isCentered) 100.dp else 92.dp
                    }
                    val h = if (isStatusBarHidden) 160.dp else 144.dp
                    Box(
                        modifier = Modifier
                            .width(w)
                            .height(h)
                    )
                } else {
                    EnlargedAppCard3D(
                        app = apps[realIndex],
                        index = realIndex + 1,
                        selected = isCentered,
                        isPinned = apps[realIndex].packageName in pinnedPackages,
                        badgeCount = notificationCounts[apps[realIndex].packageName] ?: 0,
                        compact = isStatusBarHidden,
                        onLongClick = {
                            onRequestRemove(apps[realIndex])
                        },
                        onClick = {
                            val vC = getVirtualCenterIndex() ?: listState.firstVisibleItemIndex
                            val rCenter = if (apps.isEmpty()) 0 else ((vC % apps.size) + apps.size) % apps.size
                            if (realIndex == rCenter) {
                                // A tap on the centred card launches it. A tap on any other card
                                // only scrolls it to the centre, and a second tap is needed to
                                // launch.
                                onLaunchApp(apps[realIndex])
                            } else {
                                // The scroll runs in the composition-bound scope, so it is
                                // cancelled if the carousel leaves the composition.
                                scope.launch {
                                    scrollToTarget(targetReal = realIndex, animate = true)
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Draws one fixed-size card: a bracketed top line with a hotkey or index badge, the icon with an
 * optional notification count, the label, and a bottom status line. The selected flag switches
 * colours, the border and the bottom text. The compact flag enlarges the size and the fonts.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EnlargedAppCard3D(
    app: AppInfo,
    index: Int,
    selected: Boolean,
    isPinned: Boolean = false,
    compact: Boolean = false,
    badgeCount: Int = 0,
    cardWidth: Dp = if (compact) 124.dp else 112.dp,
    cardHeight: Dp = if (compact) 160.dp else 144.dp,
    onLongClick: () -> Unit = {},
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val t = VelvadorTheme.current
    val config = LocalConfiguration.current

    // Physical keyboard check
    val hasHardwareKeyboard = remember(config) {
        config.keyboard == Configuration.KEYBOARD_QWERTY ||
            KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_Q) ||
            KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_A) ||
            Build.MODEL.contains("Titan", ignoreCase = true)
    }

    // Show the app's hotkey on keyboard devices, otherwise its index
    val badgeText = if (hasHardwareKeyboard && !app.hotkeyBadge.isNullOrBlank()) "► ${app.hotkeyBadge}" else "◆ #$index"
    
    val cardBg = if (selected) t.colors.surface.copy(alpha = 0.96f) else t.colors.surface.copy(alpha = t.style.panelAlpha)
    // The unselected border width comes from the theme, while the selected border is always 1.5dp.
    val borderDp = if (selected) 1.5.dp else t.style.borderWidthDp.dp
    val borderCol = if (selected) t.colors.primary else t.colors.border
    val accentCol = if (selected) t.colors.primary else t.colors.onSurfaceMuted.copy(alpha = 0.4f)

    val topLeft = "┌"
    val topRight = "┐"
    val botLeft = "└"
    val botRight = "┘"

    // Counts above 99 are capped in the text. For example, 150 shows as 99+.
    val formattedBadgeCount = if (badgeCount > 99) "99+" else badgeCount.toString()

    val boxCharHeightSp = (if (compact) 10 else 9).sp
    val primaryLabelSizeSp = (if (compact) 12 else 11).sp
    val hudLabelSizeSp = (if (compact) 9 else 8).sp

    // SpaceBetween spreads the four rows over the fixed card height. The whole card is one click
    // and long-click target.
    Column(
        modifier = modifier
            .width(cardWidth)
            .height(cardHeight)
            .clip(RoundedCornerShape(12.dp))
            .background(cardBg)
            .border(borderDp, borderCol, RoundedCornerShape(12.dp))
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick
            )
            .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 1. Top HUD Line highlighting shortcut index
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = topLeft,
                color = accentCol,
                fontSize = boxCharHeightSp,
                fontFamily = FontFamily.Monospace
            )
            // Boxed badge surrounding the shortcut text
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (selected) t.colors.primary.copy(alpha = 0.2f) else t.colors.surfaceVariant.copy(alpha = 0.7f))
                    .border(0.5.dp, if (selected) t.colors.primary else t.colors.border, RoundedCornerShape(3.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp)
            ) {
                Text(
                    text = badgeText,
                    color = if (selected) t.colors.primary else t.colors.secondary,
                    fontSize = (if (compact) 10 else 9).sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1
                )
            }
            Text(
                text = topRight,
                color = accentCol,
                fontSize = boxCharHeightSp,
                fontFamily = FontFamily.Monospace
            )
        }

        // 2. App icon with the floating notification badge
        Box(
            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            // The icon repeats the card's handlers in its own clickable area. A tap on the icon
            // therefore behaves the same as a tap elsewhere on the card.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(if (compact) 14.dp else 12.dp))
                    .combinedClickable(
                        onLongClick = onLongClick,
                        onClick = onClick
                    ),
                contentAlignment = Alignment.Center
            ) {
                AppIcon(
                    app.icon,
                    app.label,
                    size = if (compact) 60.dp else 52.dp,
                    cornerRadius = if (compact) 14.dp else 12.dp
                )
            }

            // The badge appears only for positive counts. Zero and negative counts hide it.
            if (badgeCount > 0) {
                // The offset pushes the badge 6dp right and 6dp up, so it sits over the icon's
                // top-right corner. A tap on the badge also calls onClick.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(
                            (6).dp,
                            (-6).dp
                        )
                        .clip(RoundedCornerShape(8.dp))
                        .background(t.colors.error)
                        .border(1.dp, t.colors.surface, RoundedCornerShape(8.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                        .clickable { onClick() }
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Notifications,
                            contentDescription = "Notifications",
                            modifier = Modifier.size(if (compact) 10.dp else 9.dp),
                            tint = Color.White
                        )
                        Text(
                            text = formattedBadgeCount,
                            color = Color.White,
                            fontSize = (if (compact) 9.5 else 8.5).sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = if (compact) 10.sp else 9.sp
                        )
                    }
                }
            }
        }

        // 3. Middle Line displaying the App Name
        Text(
            text = app.label,
            modifier = Modifier.fillMaxWidth(),
            color = if (selected) t.colors.primary else t.colors.onSurface,
            fontSize = primaryLabelSizeSp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // 4. Bottom HUD Line showing active status
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = botLeft,
                color = accentCol,
                fontSize = boxCharHeightSp,
                fontFamily = FontFamily.Monospace
            )
            // Only the selected card shows the open marker. The others show a muted rule of the
            // same role.
            Text(
                text = if (selected) "▲ OPEN" else "──────",
                color = if (selected) t.colors.success else t.colors.onSurfaceMuted.copy(alpha = 0.3f),
                fontSize = hudLabelSizeSp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            Text(
                text = botRight,
                color = accentCol,
                fontSize = boxCharHeightSp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}

/**
 * A dialog that asks whether to hide an app from the given workspace's carousel, uninstall it, or
 * cancel. Each button reports through its own callback, and cancel, the close mark and outside
 * dismissal all call onDismiss. The dialog does not dismiss itself after remove or uninstall, so
 * the caller must clear its own state.
 */
@Composable
fun ConfirmRemoveAppModal(
    app: AppInfo,
    workspace: Int,
    onConfirm: (AppInfo) -> Unit,
    onUninstall: (AppInfo) -> Unit = {},
    onDismiss: () -> Unit
) {
    val t = VelvadorTheme.current
    // Workspaces 1 to 4 have fixed titles, and every other number falls back to WORKSPACE followed
    // by the number. For example, 7 gives WORKSPACE 7.
    val wsTitle = when (workspace) {
        1 -> "FAVORITES"; 2 -> "DEV & TOOLS"; 3 -> "COMMS & CHAT"; 4 -> "MEDIA & WEB"
        else -> "WORKSPACE $workspace"
    }
    // onDismissRequest covers back presses and taps outside the dialog. dismissOnHomeOrEscape also
    // routes to onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .dismissOnHomeOrEscape(onDismiss)
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(t.style.cornerRadiusDp.dp))
                .background(t.colors.surface.copy(alpha = 0.98f))
                .border(t.style.borderWidthDp.dp, t.colors.borderFocused, RoundedCornerShape(t.style.cornerRadiusDp.dp))
                .padding(14.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("[WS $workspace: MANAGE APP]", color = t.colors.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text("[✕]", color = t.colors.onSurfaceMuted, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.clickable { onDismiss() })
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AppIcon(app.icon, app.label, size = 36.dp)
                Column {
                    Text(app.label, color = t.colors.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    Text(app.packageName, color = t.colors.onSurfaceMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text("Manage '${app.label}' in $wsTitle carousel:",
                color = t.colors.onSurface, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(4.dp))
            Text("• [✕ REMOVE] hides from carousel (restore anytime in Settings)\n• [\u2871 UNINSTALL] permanently uninstalls app from device",
                color = t.colors.onSurfaceMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(14.dp))
            // The three buttons share the width in a 1 : 1.1 : 1.2 ratio, so uninstall is the
            // widest and cancel the narrowest.
            Row(modifier = Modifier.fillMaxWidth().height(32.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // CANCEL
                Box(
                    modifier = Modifier.weight(1f).fillMaxHeight()
                        .clip(RoundedCornerShape(4.dp)).background(t.colors.surfaceVariant)
                        .border(1.dp, t.colors.border, RoundedCornerShape(4.dp))
                        .clickable { onDismiss() }
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("CANCEL", color = t.colors.onSurfaceMuted, fontSize = 10.sp,
                        maxLines = 1, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
                // REMOVE
                Box(
                    modifier = Modifier.weight(1.1f).fillMaxHeight()
                        .clip(RoundedCornerShape(4.dp))
                        .background(t.colors.error.copy(alpha = 0.15f))
                        .border(1.dp, t.colors.error.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                        .clickable { onConfirm(app) }
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("✕ REMOVE", color = t.colors.error, fontSize = 10.sp,
                        maxLines = 1, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
                // UNINSTALL
                Box(
                    modifier = Modifier.weight(1.2f).fillMaxHeight()
                        .clip(RoundedCornerShape(4.dp))
                        .background(t.colors.error.copy(alpha = 0.25f))
                        .border(1.dp, t.colors.error, RoundedCornerShape(4.dp))
                        .clickable { onUninstall(app) }
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("\u2871 UNINSTALL", color = t.colors.error, fontSize = 10.sp,
                        maxLines = 1, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}
