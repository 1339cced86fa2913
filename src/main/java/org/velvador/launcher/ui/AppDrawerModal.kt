/*
 * Shows a dialog that lists the given apps, filters them by a search field, and lets you move
 * through them with the keyboard, the D-pad, mouse scrolling and an optional flow of navigation
 * commands. All of these input paths share one selectedIndex and one list scroll state. Each step
 * keeps the index within 0..filtered.lastIndex and then scrolls the list to that row. Enter, D-pad
 * center or the IME Go action opens the selected app and then dismisses the dialog. Each row is
 * drawn by AppDrawerItem, which sends its clicks back to the caller's handlers.
 */
package org.velvador.launcher.ui

import android.content.res.Configuration
import android.os.Build
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.theme.VelvadorTheme

@Composable
fun AppDrawerModal(
    apps: List<AppInfo>,
    superKeyLabel: String,
    pinnedPackages: Set<String> = emptySet(),
    activeWorkspace: Int = 1,
    activeWorkspaceAppPackages: Set<String> = emptySet(),
    activeWorkspaceExcluded: Set<String> = emptySet(),
    onAppClick: (AppInfo) -> Unit,
    onAssignKeyClick: (AppInfo) -> Unit,
    onToggleFavorite: (AppInfo) -> Unit = {},
    onRemoveFromWorkspace: (AppInfo) -> Unit = {},
    onRestoreToWorkspace: (AppInfo) -> Unit = {},
    onDismiss: () -> Unit,
    navCommands: kotlinx.coroutines.flow.SharedFlow<Int>? = null,
) {
    val theme = VelvadorTheme.current
    val scope = rememberCoroutineScope()
    var searchQuery by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    // Every navigation path below reads and writes this index. Valid rows are
    // 0..filtered.lastIndex. At -1, no row's idx matches, so no row is drawn as selected.
    val selectedIndex = remember { mutableIntStateOf(-1) } // -1 = nothing hovered yet
    val listState = rememberLazyListState()

    // Hardware keyboard detection
    val config = LocalConfiguration.current
    val hasHardwareKb = remember(config) {
        config.keyboard == Configuration.KEYBOARD_QWERTY
            || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_Q)
            || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_A)
            || Build.MODEL.contains("Titan", ignoreCase = true)
    }

    // This list is recomputed only when the query or the apps list changes. A blank query (empty
    // or whitespace only) returns apps unchanged. Otherwise an app is kept only if matchesQuery
    // accepts it.
    val filtered = remember(searchQuery, apps) {
        if (searchQuery.isBlank()) apps
        else apps.filter { it.matchesQuery(searchQuery) }
    }

    // Auto-focus search field on open
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Reset selection when query changes
    LaunchedEffect(searchQuery) { selectedIndex.intValue = -1 }

    // Handle D-pad nav commands
    LaunchedEffect(navCommands, filtered.size) {
        // The effect is keyed on filtered.size, so collection restarts when the result count
        // changes and the closure sees the current lastIndex. A null flow makes the effect do
        // nothing, and keycodes other than up and down are ignored. Example with 5 results and
        // index -1: DOWN gives 0, UP at 0 or -1 does nothing, and DOWN at 4 does nothing.
        navCommands?.collect { dir ->
            when (dir) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (selectedIndex.intValue < filtered.lastIndex) {
                        selectedIndex.intValue++
                        scope.launch { listState.animateScrollToItem(selectedIndex.intValue) }
                    }
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (selectedIndex.intValue > 0) {
                        selectedIndex.intValue--
                        scope.launch { listState.animateScrollToItem(selectedIndex.intValue) }
                    }
                }
            }
        }
    }

    // The close text, Escape in the search field and the column's modifier all pass the same
    // onDismiss used here.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .dismissOnHomeOrEscape(onDismiss)
                .fillMaxWidth(0.98f)
                .fillMaxHeight(0.88f)
                .clip(RoundedCornerShape(theme.style.cornerRadiusDp.dp))
                .background(theme.colors.surface.copy(alpha = 0.98f))
                .border(
                    theme.style.borderWidthDp.dp,
                    theme.colors.borderFocused,
                    RoundedCornerShape(theme.style.cornerRadiusDp.dp)
                )
                // Mouse / trackpad scroll: move selection up/down through the list
                .pointerInput(filtered.size) {
                    // This is keyed on filtered.size, so the loop restarts with a fresh lastIndex
                    // when the results change. Only Scroll events are handled. Each event moves
                    // the selection by exactly one row whatever the size of dy. Positive dy steps
                    // down, and zero dy does nothing.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            if (event.type != PointerEventType.Scroll) continue
                            val dy = event.changes.first().scrollDelta.y
                            val current = selectedIndex.intValue
                            if (dy > 0 && current < filtered.lastIndex) {
                                selectedIndex.intValue = current + 1
                                // current was read before the update, so the scroll target matches
                                // the new index even though the launched coroutine runs later.
                                scope.launch { listState.animateScrollToItem(current + 1) }
                            } else if (dy < 0 && current > 0) {
                                selectedIndex.intValue = current - 1
                                scope.launch { listState.animateScrollToItem(current - 1) }
                            }
                        }
                    }
                }
                .padding(12.dp)
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count shows the filtered results, not the total number of apps.
                Text(
                    text = ":: APPS (${filtered.size})",
                    color = theme.colors.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = "[✕]",
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .clickable { onDismiss() }
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    color = theme.colors.error,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }

            Spacer(Modifier.height(6.dp))

            // Search field
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(4.dp))
                    .background(theme.colors.surfaceVariant)
                    .border(
                        1.dp,
                        if (selectedIndex.intValue >= 0) theme.colors.secondary else theme.colors.border,
                        RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp)
            ) {
                // The field gets focus once when the dialog opens. Its key handler is how a
                // hardware keyboard drives the list, while typing still goes into the query.
                BasicTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onKeyEvent { keyEvent ->
                            if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false
                            // Only KeyDown is handled. Returning true consumes the key so the text
                            // field does not also act on it. Returning false lets other keys, such
                            // as ordinary typing, reach the field.
                            when (keyEvent.key) {
                                // D-pad: navigate list
                                Key.DirectionDown -> {
                                    if (selectedIndex.intValue < filtered.lastIndex) {
                                        selectedIndex.intValue++
                                        scope.launch { listState.animateScrollToItem(selectedIndex.intValue) }
                                    }
                                    // The key is consumed even at the last row, so down never
                                    // falls through to the text cursor.
                                    true
                                }
                                Key.DirectionUp -> {
                                    if (selectedIndex.intValue > 0) {
                                        selectedIndex.intValue--
                                        scope.launch { listState.animateScrollToItem(selectedIndex.intValue) }
                                    }
                                    true
                                }
                                // D-pad Center / Enter: open hovered result, or select the first
                                Key.DirectionCenter, Key.Enter -> {
                                    val i = selectedIndex.intValue
                                    // Enter works in two steps. With no valid selection, the first
                                    // press selects row 0 and jumps there without animation, and
                                    // the next press opens that row. Example with 3 results: index
                                    // -1 becomes 0, then Enter calls onAppClick(filtered[0])
                                    // followed by onDismiss. With zero results nothing changes,
                                    // but the key is still consumed.
                                    if (i in 0 until filtered.size) {
                                        onAppClick(filtered[i])
                                        onDismiss()
                                    } else if (filtered.isNotEmpty()) {
                                        selectedIndex.intValue = 0
                                        scope.launch { listState.scrollToItem(0) }
                                    }
                                    true
                                }
                                Key.Escape -> { onDismiss(); true }
                                else -> false
                            }
                        },
                    textStyle = TextStyle(
                        color = theme.colors.onSurface,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = {
                        val i = selectedIndex.intValue
                        if (i in 0 until filtered.size) {
                            // This repeats the Enter logic for soft keyboards that send the IME Go
                            // action instead of a key event.
                            onAppClick(filtered[i]); onDismiss()
                        } else if (filtered.isNotEmpty()) {
                            selectedIndex.intValue = 0
                            scope.launch { listState.scrollToItem(0) }
                        }
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(theme.colors.primary)
                )
            }

            Spacer(Modifier.height(8.dp))

            // App list
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Rows are keyed by packageName so each row's state follows its app when filtering
                // changes positions. LazyColumn requires distinct keys, so apps must not repeat a
                // package name.
                itemsIndexed(
                    filtered,
                    key = { _, app -> app.packageName }
                ) { idx, app ->
                    val hasKey = (app.packageName !in pinnedPackages) &&
                        (app.packageName !in activeWorkspaceExcluded)
                    val isOnActive = app.packageName in activeWorkspaceAppPackages
                    val isFav = app.packageName in pinnedPackages
                    // idx is the position within filtered, the same index space that selectedIndex
                    // uses.
                    val isSelected = idx == selectedIndex.intValue
                    // hasKey is true only for apps that are neither pinned nor excluded from the
                    // active workspace. Such rows label the key with the workspace number: with
                    // activeWorkspace 2 the row shows "[key 2]". The workspace action removes the
                    // app when it is on the active workspace and restores it otherwise.
                    AppDrawerItem(
                        app = app,
                        hasAssignedKey = hasKey,
                        assignedTrigger = "$activeWorkspace",
                        isFavorite = isFav,
                        isOnActiveWorkspace = isOnActive,
                        isSelected = isSelected,
                        onClick = AppClickAction(onAppClick, app, onDismiss),
                        onAssignKey = { onAssignKeyClick(app); onDismiss() },
                        onToggleFavorite = ToggleFavoriteAction(onToggleFavorite, app),
                        onToggleWorkspace = {
                            if (isOnActive) onRemoveFromWorkspace(app)
                            else onRestoreToWorkspace(app)
                        }
                    )
                }
            }
        }
    }
}

/**
 * One drawer row: a favourite star, the app's icon and label, and its actions (key, favourite,
 * workspace add/remove), shown on the selected row or always without a hardware keyboard.
 */
@Composable
private fun AppDrawerItem(
    app: AppInfo,
    hasAssignedKey: Boolean,
    assignedTrigger: String,
    isFavorite: Boolean,
    isOnActiveWorkspace: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onAssignKey: () -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleWorkspace: () -> Unit
) {
    val theme = VelvadorTheme.current
    val shape = RoundedCornerShape(theme.style.cornerRadiusDp.dp)
    // A selected row gets a surfaceVariant fill and a secondary border. An unselected row uses a
    // surface fill with a surfaceVariant border. Clicking the row outside the bracketed actions
    // runs onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (isSelected) theme.colors.surfaceVariant else theme.colors.surface)
            .border(1.dp, if (isSelected) theme.colors.secondary else theme.colors.surfaceVariant, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Non-favourites show a muted dot in the star's place.
        Text(if (isFavorite) "\u2605" else "\u00b7", color = if (isFavorite) theme.colors.secondary else theme.colors.onSurfaceMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        AppIcon(app.icon, app.label, size = 20.dp)
        // The label takes all the width the fixed-size items leave and stays on one line. It turns
        // bold on the selected row.
        Text(
            text = app.label,
            modifier = Modifier.weight(1f),
            color = theme.colors.onSurface,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1
        )
        // The workspace number appears only when hasAssignedKey is true. Each bracketed action has
        // its own clickable, so tapping it runs that action instead of the row's onClick.
        Text(if (hasAssignedKey) "[key $assignedTrigger]" else "[key]", color = theme.colors.primary, fontSize = 10.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.clickable(onClick = onAssignKey))
        // The text is the same whatever the favourite state; the leading star or dot is what shows
        // that state.
        Text("[fav]", color = theme.colors.primary, fontSize = 10.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.clickable(onClick = onToggleFavorite))
        // The text and colour follow isOnActiveWorkspace: "[-ws]" in the error colour when the app
        // is on the workspace, "[+ws]" in secondary when it is not. The same flag decides, in the
        // caller's lambda, whether the click removes or restores.
        Text(if (isOnActiveWorkspace) "[-ws]" else "[+ws]", color = if (isOnActiveWorkspace) theme.colors.error else theme.colors.secondary, fontSize = 10.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.clickable(onClick = onToggleWorkspace))
    }
}
