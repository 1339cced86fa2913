/*
 * Shows a full-screen dialog for choosing an app from a list, which can be filtered by typing in a
 * search field. Each recomposition builds a filtered and ordered list from the query, the apps and
 * the favorites. One index points into that list and marks the selected row. Arrow keys, vertical
 * swipes on the panel and integer steps from the optional commands flow all move that index. Every
 * one of them clamps it to the list bounds and scrolls the list to it. Launching an app, or
 * pressing the close button, hands control back through the callbacks and then calls onDismiss.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.service.FuzzySearchEngine
import org.velvador.launcher.theme.VelvadorTheme
import kotlin.math.abs

/**
 * Each callback receives the AppInfo of the row or selection it acts on; onDismiss is called after
 * every launch made from this dialog, whether by Enter, the IME Go action or a row tap.
 */
@Composable
fun AppLauncherModal(
    apps: List<AppInfo>,
    superKey: String,
    savedFavorites: Set<String> = emptySet(),
    activeWorkspace: Int = 1,
    listedAppPackages: Set<String> = emptySet(),
    workspaceExcluded: Set<String> = emptySet(),
    onLaunchApp: (AppInfo) -> Unit,
    onOpenAssignShortcut: (AppInfo) -> Unit = {},
    onToggleFavorite: (AppInfo) -> Unit = {},
    onRemoveFromWorkspace: (AppInfo) -> Unit = {},
    onRestoreToWorkspace: (AppInfo) -> Unit = {},
    onUninstall: (AppInfo) -> Unit = {},
    onDismiss: () -> Unit,
    commandsFlow: SharedFlow<Int>? = null
) {
    val theme = VelvadorTheme.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    // Holds -1 when no row is selected, otherwise an index into filteredApps; the search border,
    // the row highlight and every key and swipe handler read it.
    var selectedIndex by remember { mutableIntStateOf(-1) }
    val listState = rememberLazyListState()

    val config = androidx.compose.ui.platform.LocalConfiguration.current
    // Keyed on the configuration so it is recomputed on configuration changes. It is true when the
    // configuration reports a QWERTY keyboard, when the key map reports a Q or A key, or when the
    // device model contains a fixed substring; it decides whether row actions are shown on every
    // row.
    val hasHardwareKeyboard = remember(config) {
        config.keyboard == android.content.res.Configuration.KEYBOARD_QWERTY ||
        android.view.KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_Q) ||
        android.view.KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_A) ||
        android.os.Build.MODEL.contains("Titan", ignoreCase = true)
    }

    // Recomputed only when the query, the app list or the favorites set changes (remember keys
    // compare with equals), so the sort or search does not run on every recomposition.
    val filteredApps = remember(query, apps, savedFavorites) {
        if (query.isBlank()) {
            // With an empty or whitespace-only query, favorites come first, then higher usage
            // counts, then labels alphabetically; for example, a favorite with usage 1 sorts above
            // a non-favorite with usage 50. Lowercasing with Locale.ROOT keeps that label order
            // the same in every device locale.
            apps.sortedWith(compareByDescending<AppInfo> { it.packageName in savedFavorites }
                .thenByDescending { it.usageCount }
                .thenBy { it.label.lowercase(java.util.Locale.ROOT) })
        } else {
            // A non-blank query hands ordering entirely to the search engine, with the full app
            // count as the third argument, so favorites get no special placement here.
            FuzzySearchEngine.search(query, apps, apps.size)
        }
    }

    // Auto-focus search input when opened
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Reset selection index when search query changes
    LaunchedEffect(query) {
        // Keyed only on the query, so typing puts the selection on the first result, or on -1 when
        // nothing matches; a change to apps alone does not reset it.
        selectedIndex = if (filteredApps.isNotEmpty()) 0 else -1
    }

    // Move the selection on external navigation commands
    LaunchedEffect(commandsFlow, filteredApps.size) {
        // Restarting this effect when the result count changes means the collector always clamps
        // against the current size; a null flow makes the effect do nothing.
        commandsFlow?.collect { step ->
            if (filteredApps.isNotEmpty()) {
                // Steps are clamped rather than wrapped: with 5 results, selection 3 and step +4
                // the target is 7, clamped to 4; from -1 a step of +1 lands on 0.
                val target = (selectedIndex + step).coerceIn(0, filteredApps.size - 1)
                selectedIndex = target
                // Scrolling runs in a separate coroutine so the collector can take the next
                // command without waiting for the animation.
                scope.launch { listState.animateScrollToItem(target) }
            }
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
    ) {
        // The border width is 1.5 times the theme width with a floor of 1.2 dp, so a theme width
        // of 0.5 gives 1.2 dp and a width of 2 gives 3 dp.
        Column(
            modifier = Modifier
                .dismissOnHomeOrEscape(onDismiss)
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.85f)
                .clip(RoundedCornerShape(theme.style.cornerRadiusDp.dp))
                .background(theme.colors.surface.copy(alpha = 0.98f))
                .border(
                    width = maxOf(theme.style.borderWidthDp * 1.5f, 1.2f).dp,
                    color = theme.colors.borderFocused,
                    shape = RoundedCornerShape(theme.style.cornerRadiusDp.dp),
                )
                // Vertical swipes on the panel step the selection
                .pointerInput(filteredApps.size) {
                    // The accumulated drag distance lives inside the pointerInput block, which
                    // restarts when the result count changes, so each gesture starts from zero
                    // against the current list.
                    var dragTotal = 0f
                    detectVerticalDragGestures(
                        onDragStart = { dragTotal = 0f },
                    ) { _, dragAmount ->
                        dragTotal += dragAmount
                        // Nothing happens until the accumulated distance passes the platform touch
                        // slop; the drag then moves the selection one row and the total starts
                        // again from zero.
                        if (filteredApps.isNotEmpty() && abs(dragTotal) > viewConfiguration.touchSlop) {
                            // A downward drag has a positive total and moves the selection up by
                            // one; an upward drag moves it down. The result is clamped the same
                            // way as key steps.
                            val target = (selectedIndex + if (dragTotal > 0) -1 else 1)
                                .coerceIn(0, filteredApps.size - 1)
                            selectedIndex = target
                            // Resetting after each step lets one long drag move several rows, one
                            // for each touch-slop distance covered, instead of one row per
                            // gesture.
                            dragTotal = 0f
                            scope.launch { listState.animateScrollToItem(target) }
                        }
                    }
                }
                .padding(12.dp),
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The count beside the title is the size of the filtered list, so it shrinks
                    // as the query narrows the results.
                    Text(
                        text = ":: APP LAUNCHER",
                        color = theme.colors.primary,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "[${filteredApps.size}]",
                        color = theme.colors.onSurfaceMuted,
                        fontSize = 9.5.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // Close button
                Text(
                    text = "[✕]",
                    color = theme.colors.error,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .clickable { onDismiss() }
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                )
            }

            Spacer(Modifier.height(8.dp))

            // Search input
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(theme.colors.surfaceVariant)
                    .border(1.dp, if (selectedIndex < 0) theme.colors.primary else theme.colors.secondary, RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The surrounding row's border uses the primary color while nothing is selected
                // (index -1) and switches to the secondary color once a row is selected.
                Text(
                    text = "❯ ",
                    color = theme.colors.primary,
                    fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                )
                // The focus requester ties this field to the LaunchedEffect that requests focus
                // once, so keys reach onKeyEvent without a tap first.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown || filteredApps.isEmpty()) {
                                // Key-up events, and every key while the list is empty, fall
                                // through to the text field; returning false leaves normal typing
                                // untouched.
                                return@onKeyEvent false
                            }
                            // Returning true for a handled key consumes it, so Up and Down move
                            // the selection instead of the text cursor.
                            when (event.key) {
                                Key.DirectionDown, Key.DirectionUp -> {
                                    val step = if (event.key == Key.DirectionDown) 1 else -1
                                    val target = (selectedIndex + step).coerceIn(0, filteredApps.size - 1)
                                    selectedIndex = target
                                    scope.launch { listState.animateScrollToItem(target) }
                                    true
                                }
                                Key.Enter, Key.NumPadEnter -> {
                                    // Clamping turns a -1 selection into 0, so Enter launches the
                                    // first result even before any arrow press; the empty-list
                                    // case has already returned above.
                                    onLaunchApp(filteredApps[selectedIndex.coerceIn(0, filteredApps.size - 1)])
                                    onDismiss()
                                    true
                                }
                                Key.K -> {
                                    // Ctrl+K needs a real selection; without one, or without Ctrl,
                                    // the K passes through and is typed into the query.
                                    if (event.isCtrlPressed && selectedIndex in filteredApps.indices) {
                                        onOpenAssignShortcut(filteredApps[selectedIndex])
                                        true
                                    } else {
                                        false
                                    }
                                }
                                else -> false
                            }
                        },
                    singleLine = true,
                    textStyle = TextStyle(
                        color = theme.colors.onSurface,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                    ),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        imeAction = ImeAction.Go
                    ),
                    keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                        onGo = {
                            if (selectedIndex >= 0 && selectedIndex < filteredApps.size) {
                                // The soft keyboard's Go action launches the selected row when the
                                // index is in range.
                                onLaunchApp(filteredApps[selectedIndex])
                                onDismiss()
                            } else if (filteredApps.isNotEmpty()) {
                                // With no valid selection, Go falls back to the first result; with
                                // no results it does nothing and the dialog stays open.
                                onLaunchApp(filteredApps[0])
                                onDismiss()
                            }
                        }
                    ),
                    cursorBrush = SolidColor(theme.colors.primary),
                    decorationBox = { innerTextField ->
                        Box {
                            // The placeholder is drawn beneath the inner field only while the
                            // query is empty and disappears with the first character.
                            if (query.isEmpty()) {
                                Text(
                                    text = "type to search",
                                    color = theme.colors.onSurfaceMuted,
                                    fontSize = 13.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                            innerTextField()
                        }
                    },
                )
            }

            Spacer(Modifier.height(8.dp))

            // App list
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows are keyed by package name, so each package may appear only once in
                // filteredApps; Compose rejects duplicate keys in a lazy list.
                itemsIndexed(
                    items = filteredApps,
                    key = { _, app -> app.packageName },
                ) { index, app ->
                    val isSelected = index == selectedIndex
                    // Pinned and excluded states are looked up by package name in the sets passed
                    // in, so a row updates when the caller supplies new sets.
                    val isPinned = app.packageName in savedFavorites
                    val isExcluded = app.packageName in workspaceExcluded
                    val shape = RoundedCornerShape(theme.style.cornerRadiusDp.dp)
                    // Tapping anywhere on the row outside the action labels uses the click handler
                    // built from onLaunchApp, the app and onDismiss.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(shape)
                            .background(if (isSelected) theme.colors.surfaceVariant else theme.colors.surface)
                            .border(1.dp, if (isSelected) theme.colors.secondary else theme.colors.surfaceVariant, shape)
                            .clickable(onClick = LaunchAndDismiss(onLaunchApp, app, onDismiss))
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The marker is a star for favorites and a dot otherwise, matching the
                        // favorites-first order used for an empty query.
                        Text(
                            text = if (isPinned) "★" else "·",
                            color = if (isPinned) theme.colors.secondary else theme.colors.onSurfaceMuted,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                        Text(
                            text = app.label,
                            modifier = Modifier.weight(1f),
                            color = theme.colors.onSurface,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // With a hardware keyboard the row actions only show on the selected row
                        if (isSelected || !hasHardwareKeyboard) {
                            // On touch-only devices every row shows its actions, since no key
                            // selects a row; with a hardware keyboard only the selected row shows
                            // them, which keeps the list compact.
                            Text(
                                text = "[fav]",
                                color = theme.colors.primary,
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace,
                                modifier = Modifier.clickable(onClick = ToggleFavoriteClick(onToggleFavorite, app)),
                            )
                            Text(
                                text = "[key]",
                                color = theme.colors.primary,
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace,
                                modifier = Modifier.clickable(onClick = AssignKeyClick(onOpenAssignShortcut, app)),
                            )
                            // Restore is offered only for packages listed in
                            // workspaceExcluded.
                            if (isExcluded) {
                                // Because it sits inside the outer condition, a hardware-keyboard
                                // user sees restore only on a selected row that is also listed in
                                // workspaceExcluded.
                                Text(
                                    text = "[restore]",
                                    color = theme.colors.secondary,
                                    fontSize = 10.sp,
                                    fontFamily = FontFamily.Monospace,
                                    modifier = Modifier.clickable(onClick = RestoreToWorkspaceClick(onRestoreToWorkspace, app)),
                                )
                            }
                            // Unlike the other actions, this one calls onUninstall directly with
                            // the row's app and leaves the dialog open.
                            Text(
                                text = "[del]",
                                color = theme.colors.error,
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace,
                                modifier = Modifier.clickable { onUninstall(app) },
                            )
                        }
                    }
                }
            }
        }
    }
}
