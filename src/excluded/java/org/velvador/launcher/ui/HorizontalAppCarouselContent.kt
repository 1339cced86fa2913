/*
 * Renders a looping horizontal carousel of apps inside a BoxWithConstraints scope, with a position
 * indicator below it, or a message panel when the list is empty. The LazyRow shows totalCount
 * virtual slots, and each slot maps to a real app by taking the slot index modulo apps.size. The
 * shared listState drives scrolling, the centered-item calculation and the per-item rendering in
 * carouselItem. Two LaunchedEffects run the blocks built by centeredAppChangeEffect and
 * carouselCommandEffect, and key presses on the focused row go to carouselKeyHandler.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.theme.VelvadorThemeDefinition

import kotlin.math.abs

/**
 * Implements a composable extension-function type, so an instance can be passed wherever
 * BoxWithConstraints content is expected; maxWidth comes from that receiver scope.
 */
class HorizontalAppCarouselContent(
    private val density: Density,
    private val isLarge: Boolean,
    private val apps: List<AppInfo>,
    private val listState: LazyListState,
    private val carouselCommands: SharedFlow<CarouselNavCommand>,
    private val onCenteredAppChanged: (AppInfo) -> Unit,
    private val totalCount: Int,
    private val onAppClick: (AppInfo) -> Unit,
    private val theme: VelvadorThemeDefinition,
    private val flingBehavior: FlingBehavior,
    private val isLoading: Boolean,
    private val activeWorkspace: Int,
    private val hasRemovedApps: Boolean,
    private val coroutineScope: CoroutineScope,
    private val onRemoveApp: (AppInfo) -> Unit,
    private val pinnedPackages: Set<String>,
    private val notificationCounts: Map<String, Int>,
    private val onRequestRemoveApp: (AppInfo) -> Unit
) : @Composable BoxWithConstraintsScope.() -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope): Unit = with(scope) {
        // Pixel width of the available space, handed to carouselItem for its position-based
        // transforms.
        val maxWidthPx = with(density) { maxWidth.toPx() }

        val itemWidth = if (isLarge) 124.dp else 112.dp
        val itemHeight = if (isLarge) 160.dp else 144.dp
        val itemSpacing = if (isLarge) 16.dp else 14.dp
        // Centers the first and last items in the viewport. For example, a 360dp width and 112dp
        // items give (360 − 112) / 2 = 124dp on each side; widths below itemWidth + 32dp clamp to
        // 16dp.
        val sidePadding = ((maxWidth - itemWidth) / 2).coerceAtLeast(16.dp)

        val scaleInfluencePx = with(density) { 14.dp.toPx() }
        val normalYRotation = with(density) { 3.dp.toPx() }
        // Multiplying by the density factor yields the same pixel value as converting 14.dp.
        val alwaysVisibleOffsetPx = 14.0f * density.density

        // derivedStateOf notifies readers only when the nearest-to-center index actually changes,
        // not on every scroll frame. The remember keys rebuild it when the state object or the app
        // count changes.
        val centeredIndexState = remember(listState, apps.size) {
            derivedStateOf { centeredVirtualIndex(apps, listState) }
        }
        // Virtual indices wrap around the real app list
        val currentIndex = if (apps.isNotEmpty()) {
            ((centeredIndexState.value % apps.size) + apps.size) % apps.size
        } else {
            // With no apps there is nothing to wrap, so the indicator index defaults to zero.
            0
        }

        // Keyed on listState and apps, so the effect built by centeredAppChangeEffect restarts
        // when either one changes.
        LaunchedEffect(
            listState,
            apps,
            centeredAppChangeEffect(apps, listState, onCenteredAppChanged)
        )
        // The effect restarts only when the command flow or the apps list changes.
        LaunchedEffect(
            carouselCommands,
            apps,
            carouselCommandEffect(carouselCommands, listState, totalCount, onAppClick, apps)
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The empty branch keeps the same item height as the carousel, so the indicator below
            // does not jump vertically when apps appear or disappear.
            if (apps.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(itemHeight)
                        .clip(RoundedCornerShape(12.dp))
                        .background(theme.colors.surface.copy(alpha = theme.style.panelAlpha))
                        .border(1.dp, theme.colors.border, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = when {
                            // Loading is checked first, so the removed-apps hint appears only once
                            // loading has finished.
                            isLoading -> "[ Initializing Workspace $activeWorkspace... ]"
                            hasRemovedApps -> "No apps in Workspace $activeWorkspace\nRestore presets from Settings (⚙)"
                            else -> "No apps in Workspace $activeWorkspace"
                        },
                        color = if (isLoading) theme.colors.primary else theme.colors.onSurfaceMuted,
                        fontSize = if (isLarge) 12.sp else 11.sp,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                // The focusable modifier lets the row hold focus, which it needs in order to
                // receive the key events handled by carouselKeyHandler.
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .focusable()
                        .onKeyEvent(
                            carouselKeyHandler(coroutineScope, onAppClick, onRemoveApp, listState, apps, totalCount)
                        ),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = sidePadding),
                    reverseLayout = false,
                    horizontalArrangement = Arrangement.spacedBy(itemSpacing),
                    flingBehavior = flingBehavior
                ) {
                    // The virtual index is part of the key because the same app occupies many
                    // slots, and LazyRow keys must be unique. With 3 apps, slot 4 maps to apps[1]
                    // and gets the key "4_<package>_<class>". apps is non-empty in this branch, so
                    // the modulo is safe.
                    items(
                        count = totalCount,
                        key = { virtualIndex ->
                            val app = apps[virtualIndex % apps.size]
                            "${virtualIndex}_${app.packageName}_${app.className}"
                        }
                    ) { virtualIndex ->
                        carouselItem(
                            virtualIndex = virtualIndex,
                            apps = apps,
                            pinnedPackages = pinnedPackages,
                            notificationCounts = notificationCounts,
                            isLarge = isLarge,
                            itemWidth = itemWidth,
                            itemHeight = itemHeight,
                            listState = listState,
                            maxWidthPx = maxWidthPx,
                            scaleInfluencePx = scaleInfluencePx,
                            alwaysVisibleOffsetPx = alwaysVisibleOffsetPx,
                            normalYRotation = normalYRotation,
                            centeredIndexState = centeredIndexState,
                            onRequestRemoveApp = onRequestRemoveApp,
                            onAppClick = onAppClick,
                            coroutineScope = coroutineScope
                        )
                    }
                }
            }

            // The indicator is drawn in both the empty and non-empty states.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = if (isLarge) 3.dp else 2.dp),
                contentAlignment = Alignment.Center
            ) {
                // Converts the zero-based wrapped index for display. For example, currentIndex 0
                // with 5 apps shows "[ 1 / 5 ]".
                val currentIndicatorText = if (apps.isNotEmpty()) {
                    "[ ${currentIndex + 1} / ${apps.size} ]"
                } else {
                    "[ 0 / 0 ]"
                }

                Text(
                    text = currentIndicatorText,
                    color = theme.colors.primary,
                    fontSize = if (isLarge) 11.sp else 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}

/**
 * Returns the virtual index of the visible item whose midpoint lies closest to the viewport
 * midpoint. For example, with a viewport from 0 to 1000 the midpoint is 500, and an item at offset
 * 440 with size 120 has its center at 500, so its distance is zero and it wins.
 */
private fun centeredVirtualIndex(
    apps: List<AppInfo>,
    listState: LazyListState
): Int {
    if (apps.isEmpty()) return 0

    val layoutInfo = listState.layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    // Before the first layout pass there is no item info yet, so the scroll position's first index
    // is used instead.
    if (visibleItems.isEmpty()) {
        return listState.firstVisibleItemIndex
    }

    // Uses the viewport's own start and end offsets, so the midpoint is in the same coordinate
    // space as item.offset.
    val viewportCenter =
        (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2.0f

    // When two items are equally close, minByOrNull keeps the first one in visible order, which is
    // the one further left.
    return visibleItems
        .minByOrNull { item ->
            abs(
                item.offset + (item.size / 2.0f) - viewportCenter
            )
        }?.index
        ?: listState.firstVisibleItemIndex
}

/**
 * Resolves the centered virtual slot back to a real app, or returns null when there are no apps.
 */
private fun currentlyCenteredApp(
    apps: List<AppInfo>,
    listState: LazyListState
): AppInfo? {
    if (apps.isEmpty()) return null

    val centeredVirtualIndex = centeredVirtualIndex(apps, listState)
    // Wraps into the range 0 until apps.size even for negative input. For example, with 5 apps, an
    // index of 12 gives 2, and an index of −1 gives (−1 + 5) % 5 = 4.
    val normalizedIndex =
        ((centeredVirtualIndex % apps.size) + apps.size) % apps.size

    return apps[normalizedIndex]
}
