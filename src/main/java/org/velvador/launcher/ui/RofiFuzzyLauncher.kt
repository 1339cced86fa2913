/*
 * Shows a modal dialog that filters a list of apps by a typed query and lets the user move a
 * highlight through the matches and launch one. The query feeds a remembered results list, and a
 * single selectedIndex decides which row is highlighted, with -1 meaning none. Key presses,
 * swipes, external navigation codes and row taps all change that index. Changing the query resets
 * the index, and each step keeps it inside the results range and scrolls the list to it. Enter
 * launches the highlighted app, while Escape, Back, Home, the close button and the dialog's
 * dismiss request all end in onDismiss.
 */
package org.velvador.launcher.ui

import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.KeyCharacterMap
import android.view.KeyEvent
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.service.FuzzySearchEngine
import org.velvador.launcher.theme.VelvadorTheme

/**
 * A stylized, terminal-inspired Rofi-like fuzzy search launcher.
 */
@Composable
fun RofiFuzzyLauncher(
    apps: List<AppInfo>,
    onAppSelected: (AppInfo) -> Unit,
    onDismiss: () -> Unit,
    navCommands: SharedFlow<Int>? = null,
) {
    val theme = VelvadorTheme.current
    // Scroll animations are launched in this scope rather than awaited, so the flow collector and
    // the non-suspending drag callback carry on at once instead of waiting for each animation to
    // finish.
    val scope = rememberCoroutineScope()
    var searchQuery by remember { mutableStateOf("") }
    // The same requester is attached to the search field below, which lets the first effect move
    // input focus there when the dialog opens.
    val focusRequester = remember { FocusRequester() }
    
    // Index-driven highlight (-1 means no highlight yet)
    var selectedIndex by remember { mutableIntStateOf(-1) }
    // This state is shared by the LazyColumn and every navigation handler, so each step can scroll
    // the newly highlighted row into view.
    val listState = rememberLazyListState()

    val configuration = LocalConfiguration.current
    // Recomputed only when the configuration object changes; any one of the three checks is enough
    // to mark a hardware keyboard. The result is used only to decide whether the highlighted row
    // shows the ENTER hint.
    val hasHardwareKeyboard = remember(configuration) {
        val hasPhysicalKb = configuration.keyboard == Configuration.KEYBOARD_QWERTY
        
        // KeyCharacterMap.deviceHasKey asks whether any input device on the system can produce the
        // key, so this also counts keyboards that are not reported as QWERTY.
        val deviceHasKeys = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_Q) || 
                            KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_A)
                            
        val modelName = Build.MODEL
        // Matches the device model name case-insensitively, so any model string containing "Titan"
        // counts as having a keyboard.
        val isKnownPhysicalKeyboardDevice = modelName.contains("Titan", ignoreCase = true)
        
        hasPhysicalKb || deviceHasKeys || isKnownPhysicalKeyboardDevice
    }

    // Recomputed only when the query or the app list changes
    val results = remember(searchQuery, apps) {
        // A query that is empty or only whitespace lists every app unchanged in its given order;
        // anything else is ranked by FuzzySearchEngine.
        if (searchQuery.isBlank()) apps else FuzzySearchEngine.search(searchQuery, apps, apps.size)
    }

    // Keyed on Unit, so it runs once on first composition and the user can start typing without
    // tapping the field.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Also runs on first composition; afterwards it runs on each query change, because an index
    // into the old results could point past the end of the new list or at a different app.
    LaunchedEffect(searchQuery) {
        selectedIndex = -1
    }

    // Subscribe to external navigation commands
    LaunchedEffect(navCommands, results.size) {
        // With a null flow nothing is collected. Keying the effect on results.size restarts the
        // collector whenever the count changes, so it reads the current list. Codes other than the
        // two volume keys are ignored.
        navCommands?.collect { cmd ->
            when (cmd) {
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    if (results.isNotEmpty()) {
                        // Moves one row up and stops at the top; from no highlight (-1) it lands
                        // on the first row. For example, 3 becomes 2 and 0 stays 0.
                        val nextIdx = if (selectedIndex <= 0) 0 else selectedIndex - 1
                        selectedIndex = nextIdx
                        scope.launch { listState.animateScrollToItem(nextIdx) }
                    }
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    if (results.isNotEmpty()) {
                        // Moves one row down and stops at the last row. With 5 results, -1 becomes
                        // 0, 2 becomes 3 and 4 stays 4.
                        val nextIdx = when {
                            selectedIndex < 0 -> 0
                            selectedIndex >= results.size - 1 -> results.size - 1
                            else -> selectedIndex + 1
                        }
                        selectedIndex = nextIdx
                        scope.launch { listState.animateScrollToItem(nextIdx) }
                    }
                }
            }
        }
    }

    // The dialog's own dismiss request goes to onDismiss, the same callback used by the close
    // button and the key handler.
    Dialog(
        onDismissRequest = onDismiss,
    ) {
        // The panel takes 95% of the available width and 70% of the height. The border is 1.5
        // times the theme border width, so a theme width of 2 gives 3 dp.
        Column(
            modifier = Modifier
                .dismissOnHomeOrEscape(onDismiss)
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.70f)
                .clip(RoundedCornerShape(theme.style.cornerRadiusDp.dp))
                .background(theme.colors.surface.copy(alpha = 0.96f))
                .border(theme.style.borderWidthDp * 1.5f.dp, theme.colors.borderFocused, RoundedCornerShape(theme.style.cornerRadiusDp.dp))
                .pointerInput(results.size) {
                    // Drag distance in pixels, reset at the start of each gesture so leftovers
                    // from an earlier swipe do not carry over. Negative values mean the finger
                    // moved up. The pointerInput key is results.size, so the detector restarts
                    // with the current list when the count changes.
                    var totalDragY = 0f
                    // Every 60 px of accumulated drag takes one step, and the total is then reset,
                    // so one long swipe can step several rows. For example, a 130 px upward swipe
                    // steps up twice and leaves 10 px pending.
                    detectVerticalDragGestures(
                        onDragStart = { totalDragY = 0f },
                        onVerticalDrag = { change, dragAmount ->
                            change.consume()
                            totalDragY += dragAmount
                            if (totalDragY <= -60f) {
                                // Swipe up moves the highlight up
                                if (results.isNotEmpty()) {
                                    // Uses the same clamping as the volume-up command: it stops at
                                    // row 0, and -1 also goes to 0.
                                    val nextIdx = if (selectedIndex <= 0) 0 else selectedIndex - 1
                                    selectedIndex = nextIdx
                                    scope.launch { listState.animateScrollToItem(nextIdx) }
                                }
                                // The reset also happens when there are no results, so an empty
                                // list does not trigger a step on every further drag event.
                                totalDragY = 0f
                            } else if (totalDragY >= 60f) {
                                // Swipe down moves the highlight down
                                if (results.isNotEmpty()) {
                                    // Uses the same clamping as the volume-down command: -1 goes
                                    // to the first row, and the index stops at the last row.
                                    val nextIdx = when {
                                        selectedIndex < 0 -> 0
                                        selectedIndex >= results.size - 1 -> results.size - 1
                                        else -> selectedIndex + 1
                                    }
                                    selectedIndex = nextIdx
                                    scope.launch { listState.animateScrollToItem(nextIdx) }
                                }
                                totalDragY = 0f
                            }
                        }
                    )
                }
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header Terminal-esque HUD with Count badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With weight(1f, fill = false) the title may shrink and end in an ellipsis, so
                // the count badge and close button keep their room on narrow screens.
                Text(
                    text = ":: ROFI RUNNER",
                    color = theme.colors.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Shows how many results are currently listed; with a blank query this is the
                    // full app count.
                    Text(
                        text = "[${results.size}]",
                        color = theme.colors.onSurfaceMuted,
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace
                    )
                    // DISMISS CLOSE BUTTON
                    Text(
                        text = "[✕]",
                        color = theme.colors.error,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .clickable { onDismiss() }
                            .padding(horizontal = 4.dp, vertical = 2.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Input search row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(theme.colors.surfaceVariant)
                    .border(1.dp, if (selectedIndex >= 0) theme.colors.secondary else theme.colors.primary, RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The prompt glyph sits before the text field. The surrounding border switches to
                // the secondary colour while a row is highlighted and uses the primary colour
                // otherwise.
                Text(
                    text = "❯ ",
                    color = theme.colors.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                
                // Active input with neon aesthetic caret and empty placeholder handling
                BasicTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    textStyle = TextStyle(
                        color = theme.colors.onSurface,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(theme.colors.primary),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onKeyEvent { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown) {
                                // Only KeyDown events are handled. Returning true consumes the
                                // event, and false lets the field or parent handle it, which
                                // includes arrow keys.
                                when (keyEvent.key) {
                                    Key.Enter -> {
                                        if (results.isNotEmpty()) {
                                            // When nothing is highlighted, coerceIn turns -1 into
                                            // 0, so Enter launches the first result. With 3
                                            // results and index -1 this picks results[0]. With no
                                            // results the branch returns false and does nothing.
                                            val target = results[selectedIndex.coerceIn(0, results.size - 1)]
                                            onAppSelected(target)
                                            true
                                        } else false
                                    }
                                    // These keys dismiss the dialog while the field has focus, so
                                    // Back closes the launcher instead of only clearing text.
                                    Key.Escape, Key.Back, Key.Home -> {
                                        onDismiss()
                                        true
                                    }
                                    else -> false
                                }
                            } else false
                        },
                        decorationBox = { innerTextField ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.weight(1f)) {
                                    // The placeholder is drawn in the same Box underneath the real
                                    // text field and only while the query is empty, so the caret
                                    // still shows over it.
                                    if (searchQuery.isEmpty()) {
                                        Text(
                                            text = "Type to search...",
                                            color = theme.colors.onSurfaceMuted.copy(alpha = 0.7f),
                                            fontSize = 13.sp,
                                            fontFamily = FontFamily.Monospace
                                        )
                                    }
                                    innerTextField()
                                }
                                // Clear Search Button when non-empty
                                if (searchQuery.isNotEmpty()) {
                                    // Clearing the query restores the full app list and, through
                                    // the searchQuery effect, drops the highlight.
                                    Text(
                                        text = "✕",
                                        color = theme.colors.onSurfaceMuted,
                                        fontSize = 10.sp,
                                        fontFamily = FontFamily.Monospace,
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(50))
                                            .clickable { searchQuery = "" }
                                            .padding(6.dp)
                                    )
                                }
                            }
                        }
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // App list with index-based highlighting
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Rows are identified by position, so idx lines up directly with selectedIndex and
                // with the indices passed to animateScrollToItem.
                itemsIndexed(results) { idx, app ->
                    val isSelected = idx == selectedIndex

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (isSelected) theme.colors.primary else Color.Transparent)
                            .clickable { 
                                // Tapping a row first highlights it; tapping the already
                                // highlighted row launches it, matching the "Highlight / Launch"
                                // hint at the bottom.
                                if (isSelected) onAppSelected(app)
                                else selectedIndex = idx // Click to highlight!
                            }
                            .padding(horizontal = 8.dp, vertical = 6.dp)
                    ) {
                        // Icon box styling
                        FallbackIcon(
                            icon = app.icon,
                            contentDescription = app.label,
                            modifier = Modifier.size(16.dp),
                            tint = if (isSelected) theme.colors.onPrimary else theme.colors.primary
                        )
                        Spacer(Modifier.width(2.dp))
                        Text(
                            text = app.label,
                            color = if (isSelected) theme.colors.onPrimary else theme.colors.onSurface,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace
                        )
                        
                        // The weighted spacer pushes the hint to the row's right edge. It shows
                        // only on the highlighted row and only when a hardware keyboard was
                        // detected.
                        if (isSelected && hasHardwareKeyboard) {
                            Spacer(Modifier.weight(1f))
                            Text(
                                text = "⌫ ENTER",
                                color = theme.colors.onPrimary.copy(alpha = 0.9f),
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                }
            }

            // Instructions at bottom
            Text(
                text = "[ENTER] Highlight / Launch | [UP/DOWN] Scroll",
                color = theme.colors.onSurfaceMuted,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}

/** The app's icon drawn in one colour ([tint]); an app with no icon gets a tinted diamond. */
@Composable
private fun FallbackIcon(icon: Drawable?, contentDescription: String, modifier: Modifier = Modifier, tint: Color) {
    // The bitmap is remembered for each drawable, so the 48×48 conversion runs once per icon
    // instead of on every recomposition. If the conversion throws for any reason, the result
    // becomes null and the fallback glyph is drawn.
    val bitmap = remember(icon) {
        try {
            icon?.toBitmap(48, 48)?.asImageBitmap()
        } catch (_: Throwable) {
            null
        }
    }
    if (bitmap != null) {
        // The Icon composable tints the bitmap, so the app's artwork is drawn in the single tint
        // colour, which the list sets from the row's selection state.
        Icon(bitmap = bitmap, contentDescription = contentDescription, modifier = modifier, tint = tint)
    } else {
        // A missing or failed icon is replaced by a diamond character in the same tint and size,
        // so each row keeps its alignment.
        Text("\u25c6", color = tint, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = modifier)
    }
}
