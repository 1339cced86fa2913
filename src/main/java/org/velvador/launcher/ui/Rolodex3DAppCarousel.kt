/*
 * Draws a workspace's apps as a looping grid of cards laid over an elliptical 3D surface, with the
 * card nearest fractional scroll offsets (in column and row units) treated as focused. The shared
 * state is scrollX, scrollY and, for SLOT_REELS, one vertical offset per column. Drags, D-pad and
 * letter keys, card clicks and an optional command flow all move these offsets. Each recomposition
 * recomputes every visible card's translation, tilt, scale, alpha and z-order from its wrapped
 * distance to them. currentlyCenteredApp turns the same offsets into the focused app, which drives
 * onCenterApp, the launch and delete keys and the position label.
 */
package org.velvador.launcher.ui

import android.view.KeyEvent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.RolodexScrollMode
import org.velvador.launcher.theme.VelvadorTheme
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Expects the caller to hold appPendingRemoval and clear it through onDismissRemove. The carousel
 * itself only reports requests through onRequestRemove.
 */
@Composable
fun Rolodex3DAppCarousel(
    apps: List<AppInfo>,
    activeWorkspace: Int,
    pinnedPackages: Set<String> = emptySet(),
    notificationCounts: Map<String, Int> = emptyMap(),
    hasExcludedApps: Boolean = false,
    isAllAppsLoading: Boolean = false,
    commandsFlow: SharedFlow<CarouselNavCommand>? = null,
    scrollMode: RolodexScrollMode = RolodexScrollMode.FREE_2D,
    columns: Int = 3,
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
    val theme = VelvadorTheme.current
    val density = LocalDensity.current
    // The host View is used here only to play the tick feedback when the centered cell changes.
    val haptics = LocalView.current
    val coroutineScope = rememberCoroutineScope()

    // The modal is emitted before, and independently of, the empty-state branch. Both of its
    // actions clear the pending request before forwarding the app.
    if (appPendingRemoval != null) {
        ConfirmRemoveAppModal(
            app = appPendingRemoval,
            workspace = activeWorkspace,
            onConfirm = { app ->
                onDismissRemove()
                onRemoveFromWorkspace(app)
            },
            onUninstall = { app ->
                onDismissRemove()
                onUninstall(app)
            },
            onDismiss = onDismissRemove
        )
    }

    // The grid math below takes indices modulo apps.size, which would throw on an empty list. So
    // an empty workspace gets a fixed panel and the function returns before any scroll state is
    // created.
    if (apps.isEmpty()) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(if (isStatusBarHidden) 240.dp else 200.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(theme.colors.surface.copy(alpha = theme.style.panelAlpha))
                .border(1.dp, theme.colors.border, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = when {
                    // Loading takes precedence over the excluded-apps hint when both flags are
                    // set.
                    isAllAppsLoading -> "[ Initializing Workspace $activeWorkspace... ]"
                    hasExcludedApps -> "No apps in Workspace $activeWorkspace\nRestore presets from Settings (\u2699)"
                    else -> "No apps in Workspace $activeWorkspace"
                },
                color = if (isAllAppsLoading) theme.colors.primary else theme.colors.onSurfaceMuted,
                fontSize = if (isStatusBarHidden) 12.sp else 11.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center
            )
        }
        return
    }

    // Grid Coordinates: static column count + capacity-driven rows
    val numColumns = columns.coerceIn(3, 5)
    // Rows follow from capacity, e.g. 7 apps in 3 columns give ceil(7/3) = 3 rows and 9 cells. The
    // last two cells wrap back to the first apps.
    val numRows = kotlin.math.max(1, kotlin.math.ceil(apps.size.toFloat() / numColumns).toInt())

    // Global absolute state-driven scroll offset coordinates (Float column/row sector units)
    val scrollX = remember { Animatable(0f) }
    val scrollY = remember { Animatable(0f) }
    // SLOT_REELS: independent per-column row spin; column `ci` is under the horizontal strip at `ci`.
    val colScrollY = remember(numColumns) { List(numColumns) { Animatable(0f) } }

    // Reset states completely when workspace index shifts
    LaunchedEffect(activeWorkspace) {
        // snapTo jumps without animation, so a new workspace always opens on cell (0, 0) with
        // every reel reset.
        scrollX.snapTo(0f)
        scrollY.snapTo(0f)
        colScrollY.forEach { it.snapTo(0f) }
    }

    // Track the dead-center focus card
    val centeredApp = remember(apps, numColumns, scrollMode, colScrollY, numRows) {
        // derivedStateOf reads the Animatable values, so it recomputes on every scroll frame but
        // only notifies readers when the resulting app actually changes.
        androidx.compose.runtime.derivedStateOf {
            currentlyCenteredApp(apps, scrollX, numColumns, scrollMode, colScrollY, scrollY, numRows)
        }
    }

    // Keyed on the app, so onCenterApp fires once per newly centered app rather than once per
    // animation frame.
    LaunchedEffect(centeredApp.value) {
        centeredApp.value?.let { onCenterApp(it) }
    }

    val centeredCellPos = remember(numColumns, numRows, scrollMode, colScrollY) {
        androidx.compose.runtime.derivedStateOf {
            // The double modulo keeps negative offsets in range. For example, scrollX -1.4 rounds
            // to -1, -1 % 3 is -1, +3 gives 2 and % 3 gives column 2.
            val ci = ((Math.round(scrollX.value) % numColumns) + numColumns) % numColumns
            val ri = when (scrollMode) {
                RolodexScrollMode.SLOT_REELS -> {
                    // In SLOT_REELS the row comes from the reel of the centered column. The shared
                    // scrollY is used only if that reel does not exist.
                    val spin = colScrollY.getOrNull(ci)?.value ?: scrollY.value
                    ((Math.round(spin) % numRows) + numRows) % numRows
                }
                else ->
                    ((Math.round(scrollY.value) % numRows) + numRows) % numRows
            }
            // The pair only changes when rounding crosses a half-cell boundary, so the haptic
            // effect below ticks once per cell passed, not per pixel.
            ci to ri
        }
    }

    LaunchedEffect(centeredCellPos.value) {
        haptics.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
    }

    // Dispatch stepping sequences when commands are received
    LaunchedEffect(commandsFlow, apps, scrollMode, numColumns) {
        // collect suspends for the life of the effect. A new collector with current values starts
        // whenever the flow, apps, mode or column count change, and numRows follows from the last
        // two.
        commandsFlow?.collect(
            Rolodex3DAppCarouselNavCollector(
                scrollX, scrollMode, numColumns, colScrollY, scrollY,
                apps, numRows, onLaunchApp
            )
        )
    }

    // onKeyEvent only receives events while this node has focus, which focusable makes possible.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown is handled, so each press moves or acts once and the matching KeyUp
                // falls through unconsumed.
                val nativeEvent = event.nativeKeyEvent
                when (nativeEvent.keyCode) {
                    // Arrow keys return true at once. The step runs in a coroutine because the
                    // Animatable calls suspend.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        coroutineScope.launch {
                            stepUp(scrollMode, scrollX, numColumns, colScrollY, scrollY)
                        }
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        coroutineScope.launch {
                            stepDown(scrollMode, scrollX, numColumns, colScrollY, scrollY)
                        }
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        coroutineScope.launch { stepLeft(scrollX) }
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        coroutineScope.launch { stepRight(scrollX) }
                        true
                    }
                    // The confirm keys act on the same cell the label and haptics report,
                    // recomputed from the live offsets at key time.
                    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_SPACE -> {
                        currentlyCenteredApp(apps, scrollX, numColumns, scrollMode, colScrollY, scrollY, numRows)?.let { app ->
                            onLaunchApp(app)
                            true
                        } ?: false
                    }
                    // Calls onRemoveFromWorkspace directly, without the confirmation modal that the card's
                    // remove action opens through onRequestRemove.
                    KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL -> {
                        currentlyCenteredApp(apps, scrollX, numColumns, scrollMode, colScrollY, scrollY, numRows)?.let { app ->
                            onRemoveFromWorkspace(app)
                            true
                        } ?: false
                    }
                    else -> {
                        // Any other key with a character jumps to the first app whose trimmed
                        // label starts with that letter. Keys without a character (0) or outside
                        // A-Z are left unconsumed.
                        val u = nativeEvent.unicodeChar
                        if (u == 0) return@onKeyEvent false
                        val key = Character.toUpperCase(u.toChar())
                        if (key !in 'A'..'Z') return@onKeyEvent false
                        val idx = apps.indexOfFirst { app ->
                            app.label.trim().uppercase(Locale.ROOT).let { label ->
                                label.startsWith(key)
                            }
                        }
                        if (idx < 0) return@onKeyEvent false
                        // The list index maps back to a cell the same way the grid fills, e.g.
                        // index 7 with 3 columns is column 1, row 2.
                        val ci = idx % numColumns
                        val targetRi = idx / numColumns
                        // The jump takes the short way around. From scrollX 2 to column 0 of 3,
                        // pos -2 becomes 1, so the grid advances one column and wraps instead of
                        // going back two.
                        val dx = shortestModularDelta(ci - scrollX.value, numColumns.toFloat())
                        // In SLOT_REELS the row distance is measured against the target column's
                        // own reel, since that reel is the one that will spin.
                        val curY = if (scrollMode == RolodexScrollMode.SLOT_REELS) {
                            colScrollY.getOrNull(ci)?.value ?: scrollY.value
                        } else scrollY.value
                        val dy = shortestModularDelta(targetRi - curY, numRows.toFloat())
                        coroutineScope.launch {
                            snapRolodexScrollBy(
                                scrollMode, colScrollY, ci, scrollX, dx, dy, scrollY
                            )
                        }
                        true
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The available size in pixels drives every card offset and both drag spans below.
        val w = with(density) { maxWidth.toPx() }
        val h = with(density) { maxHeight.toPx() }

        // Elliptical Layout Geometry Configuration
        // rx / ry are the radii of the column and row sweeps.
        // The drag spans (pixels per cell) are fractions of them, at least 100.0f pixels each.
        val centerX = w / 2f
        // For example, a 1080 px wide box gives rx = 475.2 px and colDragSpan = 349.3 px, so one
        // column of drag takes about a third of the width.
        val rx = w * 0.44f
        val ry = h * 0.38f
        // A neighbour one column away sits at about rx·sin(0.827) ≈ 0.736·rx. With a span of
        // 0.735·rx, a card dragged one cell moves roughly as far as the finger. The 100 px floor
        // keeps tiny boxes from turning small drags into large jumps.
        val colDragSpan = kotlin.math.max(0.735f * rx, 100f)
        val rowDragSpan = kotlin.math.max(0.55f * ry, 100f)

        val cardWidth = if (isStatusBarHidden) 100.dp else 90.dp
        val cardHeight = if (isStatusBarHidden) 132.dp else 120.dp

        // cameraDistance is given in pixels, so scaling by density keeps the perspective depth
        // similar across screen densities.
        val cameraDistanceVal = 14f * density.density

        // These are remembered outside the pointerInput block, so the axis lock, start column and
        // velocity samples survive between drag callbacks.
        val dragAxisLocked = remember { mutableStateOf<AxisLock?>(null) }
        val dragStartIndex = remember { mutableIntStateOf(0) }
        val velocityTracker = remember { VelocityTracker() }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(scrollMode, numColumns, numRows, centerX, colDragSpan, rowDragSpan) {
                    // The pointerInput keys restart this gesture coroutine whenever mode, grid
                    // size or drag geometry change, so the handler never uses stale spans.
                    handleRolodexDrag(
                        velocityTracker = velocityTracker,
                        centerX = centerX,
                        colDragSpan = colDragSpan,
                        scrollX = scrollX,
                        numColumns = numColumns,
                        dragAxisLocked = dragAxisLocked,
                        dragStartIndex = dragStartIndex,
                        rowDragSpan = rowDragSpan,
                        coroutineScope = coroutineScope,
                        scrollMode = scrollMode,
                        colScrollY = colScrollY,
                        scrollYState = scrollY,
                        numRows = numRows
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // Drawing grid items based on circular/elliptical sector cell coordinates
            for (ci in 0 until numColumns) {
                // Every cell of the rows × columns grid is visited each recomposition. Only those
                // near the focus are composed below.
                for (ri in 0 until numRows) {
                    val actualIndex = ri * numColumns + ci
                    // Cells past the end of the list wrap, e.g. 7 apps in 3×3 cells show apps 0
                    // and 1 again in cells 7 and 8.
                    val appIndex = actualIndex % apps.size
                    val app = apps[appIndex]
                    val isPinned = app.packageName in pinnedPackages
                    val notificationCount = notificationCounts[app.packageName] ?: 0

                    // Calculate sector offsets relative to the current viewport window
                    val curSx = scrollX.value
                    // Under SLOT_REELS each column reads its own reel, so columns can sit at
                    // different rows.
                    val curSy = if (scrollMode == RolodexScrollMode.SLOT_REELS) {
                        colScrollY.getOrNull(ci)?.value ?: scrollY.value
                    } else {
                        scrollY.value
                    }
                    val modX = shortestModularDelta(ci - curSx, numColumns.toFloat())
                    // With a single row there is nothing to wrap, and the vertical offset is
                    // forced to 0.
                    val modY = if (numRows <= 1) 0f else shortestModularDelta(ri - curSy, numRows.toFloat())

                    // Skip cards outside the visible portal coordinate regions (> 2.5 column / > 3 row sectors)
                    if (!(kotlin.math.abs(modX) > 2.5f) && !(kotlin.math.abs(modY) > 3.0f)) {

                        // Elliptical Geometric X/Y translation, affine tilt rotations, and cylindrical drops
                        val angleX = modX * 0.82673496f
                        // Offsets turn into sweep angles per cell. For modX 1 and modY 0, angleX
                        // is 0.827, so transX is about 0.736·rx and the card sits to the right of
                        // center.
                        val angleY = modY * 0.58177644f

                        // Gaussian bulge around the focused cell
                        val centralBulge = kotlin.math.exp(-(modX * modX + modY * modY) / 0.92f)

                        val transX = rx * sin(angleX) * cos(angleY * 0.32f)
                        val transY = ry * sin(angleY) * cos(angleX * 0.28f)
                        // This doubles as the zIndex, so cards nearer the focus draw over farther
                        // ones. The centered card gets 46. A neighbour one column away gets about
                        // -0.275·rx + 15.5, which is negative on most widths.
                        val elevationDp = (rx * (cos(angleX) - 1f) + ry * (cos(angleY) - 1f)) * 0.85f + 46f * centralBulge

                        // Rotation follows the sweep angles so cards near the focus point face forward
                        val rotXDeg = -Math.toDegrees(angleY.toDouble()).toFloat() * 0.95f
                        // rotationY grows with the horizontal offset and rotationX with the
                        // vertical one. At the focus both are 0, and one column to the right the
                        // card is turned about 45 degrees.
                        val rotYDeg = Math.toDegrees(angleX.toDouble()).toFloat() * 0.95f

                        // Cards grow towards the center through the bulge factor
                        val scaleFactor = centralBulge * 0.8f + 0.65f

                        // Alpha fades cards out as they turn away from the viewer
                        val alpha = ((cos(angleX) * cos(angleY) + 0.12f) / 1.05f).coerceIn(0f, 1f)

                        // Focus assessment: active item when closely centered on both axes
                        val isFocus = kotlin.math.abs(modX) < 0.35f && kotlin.math.abs(modY) < 0.35f

                        // The key includes the package name, so a cell's composition is rebuilt
                        // rather than reused when a different app lands in it.
                        key(ci, ri, app.packageName) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .zIndex(elevationDp)
                                    .graphicsLayer {
                                        // The layer block only copies precomputed floats, so all
                                        // the trigonometry above runs in composition, not in the
                                        // draw phase.
                                        this.cameraDistance = cameraDistanceVal
                                        translationX = transX
                                        translationY = transY
                                        rotationX = rotXDeg
                                        rotationY = rotYDeg
                                        scaleX = scaleFactor
                                        scaleY = scaleFactor
                                        this.alpha = alpha
                                        transformOrigin = TransformOrigin.Center
                                    },
                                contentAlignment = Alignment.TopStart
                            ) {
                                // index is the 1-based cell number (actualIndex + 1), so wrapped
                                // repeat cells show numbers above apps.size.
                                EnlargedAppCard3D(
                                    app = app,
                                    index = actualIndex + 1,
                                    selected = isFocus,
                                    isPinned = isPinned,
                                    compact = isStatusBarHidden,
                                    badgeCount = notificationCount,
                                    cardWidth = cardWidth,
                                    cardHeight = cardHeight,
                                    onLongClick = {
                                        onRequestRemove(app)
                                    },
                                    onClick = {
                                        if (isFocus) {
                                            // Only the focused card launches on click. A click on
                                            // any other card first scrolls it to the center by its
                                            // captured offsets modX and modY.
                                            onLaunchApp(app)
                                        } else {
                                            // Non-focus clicks jump spring scroll positions directly to the clicked cell
                                            coroutineScope.launch {
                                                // The clicked column index is passed so that, under
                                                // SLOT_REELS, the reel of that column is the one
                                                // that moves.
                                                launchScrollAnimations(
                                                    scrollMode, colScrollY, ci,
                                                    scrollX, modX, modY, scrollY
                                                )
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // Active Workspace position and cells text label readout
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(bottom = if (isStatusBarHidden) 6.dp else 4.dp),
                contentAlignment = Alignment.Center
            ) {
                // The label reads the derived centered app, so it updates on the same cell changes
                // as the haptics.
                val currentApp = centeredApp.value
                // indexOf returns the first equal entry, and -1 is clamped to 0 so the readout
                // never shows 0 / n.
                val idx = if (currentApp != null) apps.indexOf(currentApp).coerceAtLeast(0) else 0
                Text(
                    text = "[ \u2836 ROLODEX 3D \u2022 ${idx + 1} / ${apps.size} ]",
                    color = theme.colors.primary,
                    fontSize = if (isStatusBarHidden) 11.sp else 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}

/**
 * Gets the currently centered (focused) app: the column comes from the rounded horizontal scroll,
 * the row from the column's own reel in SLOT_REELS mode or from the shared vertical scroll otherwise.
 */
internal fun currentlyCenteredApp(
    apps: List<AppInfo>,
    scrollX: Animatable<Float, *>,
    cols: Int,
    mode: RolodexScrollMode,
    colScrollY: List<Animatable<Float, *>>,
    scrollY: Animatable<Float, *>,
    rows: Int
): AppInfo? {
    // With rows at least 1 and the list non-empty, every path below yields a valid index.
    if (apps.isEmpty()) return null
    // Same wrap-around rounding as the centered-cell state in the carousel, so both always agree
    // on the focused column.
    val ci = ((Math.round(scrollX.value) % cols) + cols) % cols
    val ri = when (mode) {
        RolodexScrollMode.SLOT_REELS -> {
            val spin = colScrollY.getOrNull(ci)?.value ?: scrollY.value
            ((Math.round(spin) % rows) + rows) % rows
        }
        else ->
            ((Math.round(scrollY.value) % rows) + rows) % rows
    }
    // The modulo maps wrapped cells onto the list, e.g. cell (row 2, column 2) in a 3-column grid
    // of 7 apps is index 8 % 7 = 1.
    val index = (ri * cols + ci) % apps.size
    return apps[index]
}

/**
 * Calculates the shortest path modular delta between positions depending on grid sizes.
 */
private fun shortestModularDelta(pos: Float, total: Float): Float {
    // A non-positive total returns the raw distance unchanged instead of dividing by it.
    if (total <= 0f) return pos
    // Kotlin's % keeps the sign of pos, so the next step shifts the result into [0, total).
    var delta = pos % total
    delta = (delta + total) % total
    // Distances above half the ring are taken the other way round. With total 3, pos 2.6 becomes
    // -0.4, while exactly 1.5 stays +1.5 because the test is strict.
    if (delta > total / 2f) delta -= total
    return delta
}

/**
 * Drags the grid cell by cell (colDragSpan / rowDragSpan pixels per cell) and, on release, springs
 * each axis to the nearest whole cell, carrying the fling's speed. AXIS_LOCK and SLOT_REELS move
 * only the axis the drag starts along; SLOT_REELS spins the reel of the column under the finger.
 */
private suspend fun PointerInputScope.handleRolodexDrag(
    velocityTracker: VelocityTracker,
    centerX: Float,
    colDragSpan: Float,
    scrollX: Animatable<Float, AnimationVector1D>,
    numColumns: Int,
    dragAxisLocked: MutableState<AxisLock?>,
    dragStartIndex: MutableIntState,
    rowDragSpan: Float,
    coroutineScope: CoroutineScope,
    scrollMode: RolodexScrollMode,
    colScrollY: List<Animatable<Float, AnimationVector1D>>,
    scrollYState: Animatable<Float, AnimationVector1D>,
    numRows: Int
) {
    // Resolved on each call, so it follows the start column recorded by the current drag. Under
    // SLOT_REELS a missing reel yields null, and no vertical motion is applied.
    fun yScroll() = if (scrollMode == RolodexScrollMode.SLOT_REELS) colScrollY.getOrNull(dragStartIndex.intValue) else scrollYState
    // vx and vy are in cells per second. For example, scrollX 1.3 with vx 4 targets round(1.3 +
    // 0.8) = 2, and the spring starts with that velocity.
    fun settle(vx: Float, vy: Float) {
        // A fling carries on for about a fifth of a second before the spring takes over.
        coroutineScope.launch { animateScrollXTo(scrollX, Math.round(scrollX.value + vx * 0.2f).toFloat(), vx) }
        // Under SLOT_REELS only the reel under the drag's start column settles; the other reels
        // keep their positions.
        yScroll()?.let { y -> coroutineScope.launch { animateScrollYTo(y, Math.round(y.value + vy * 0.2f).toFloat(), vy) } }
    }
    // detectDragGestures waits for touch slop, so taps still reach the cards' click handlers.
    detectDragGestures(
        onDragStart = { start ->
            velocityTracker.resetTracking()
            dragAxisLocked.value = null
            // The column under the finger: the centered one plus the cells between finger and center.
            val col = Math.round(scrollX.value) + Math.round((start.x - centerX) / colDragSpan)
            dragStartIndex.intValue = ((col % numColumns) + numColumns) % numColumns
        },
        onDrag = { change, drag ->
            change.consume()
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            if (scrollMode != RolodexScrollMode.FREE_2D && dragAxisLocked.value == null) {
                // In every mode except FREE_2D, the first drag delta decides the axis for the
                // whole gesture, and ties go horizontal.
                dragAxisLocked.value = if (abs(drag.x) >= abs(drag.y)) AxisLock.HORIZONTAL else AxisLock.VERTICAL
            }
            // Dragging left brings the columns on the right to the center, so the scroll grows.
            val dx = if (dragAxisLocked.value == AxisLock.VERTICAL) 0f else -drag.x / colDragSpan
            val dy = if (dragAxisLocked.value == AxisLock.HORIZONTAL || numRows <= 1) 0f else -drag.y / rowDragSpan
            coroutineScope.launch {
                // Each drag event launches its own snap. snapTo adds the delta to the value
                // current when the coroutine runs, so the moves accumulate.
                snapScrollXByDelta(scrollX, dx)
                yScroll()?.let { y -> y.snapTo(y.value + dy) }
            }
        },
        onDragEnd = {
            val v = velocityTracker.calculateVelocity()
            settle(
                if (dragAxisLocked.value == AxisLock.VERTICAL) 0f else -v.x / colDragSpan,
                if (dragAxisLocked.value == AxisLock.HORIZONTAL || numRows <= 1) 0f else -v.y / rowDragSpan
            )
        },
        onDragCancel = { settle(0f, 0f) }
    )
}
