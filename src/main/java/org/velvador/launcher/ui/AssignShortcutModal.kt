/*
 * Shows a modal dialog for picking one of 36 keys, A to Z then 0 to 9, for the given app, and
 * reports the choice only through callbacks, storing nothing itself. The picked key lives in local
 * Compose state. On each recomposition the dialog checks it against customShortcuts and a fixed
 * set of built-in keys to see whether another app or the system already uses it. That result
 * drives the grid colours, the warning banner and the button labels. Enter and the confirm button
 * share one path: save if a key is picked, then dismiss. Backspace, Delete and the remove button
 * call onRemoveShortcut and then onDismiss, in that order.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.theme.VelvadorTheme

/**
 * This dialog picks one letter or digit to launch app with the super key. selectedChar is local
 * state, seeded from activeShortcut. It is saved only through Enter or the confirm button.
 * customShortcuts maps package name to key. allApps is used only to find the label of a
 * conflicting app.
 */
@Composable
fun AssignShortcutModal(
    app: AppInfo,
    superKey: String,
    activeShortcut: String?,
    customShortcuts: Map<String, String> = emptyMap(), // packageName -> KeyChar
    allApps: List<AppInfo> = emptyList(), // to show which app is mapped to conflicting key
    onSaveShortcut: (String) -> Unit,
    onRemoveShortcut: () -> Unit,
    onDismiss: () -> Unit,
) {
    val theme = VelvadorTheme.current
    val focusRequester = remember { FocusRequester() }
    // remember has no key, so later changes to activeShortcut while the dialog stays composed do
    // not reseed this. Uppercasing makes a stored "k" select grid tile "K" and match the
    // exact-case when below.
    var selectedChar by remember { mutableStateOf(activeShortcut?.uppercase() ?: "") }

    // Available keys (letters A-Z and digits 0-9)
    val availableKeys = ('A'..'Z').map { it.toString() } + ('0'..'9').map { it.toString() }

    // Detect conflict: which app (other than the current target) is using the selected key
    val conflictingPackage = if (selectedChar.isNotBlank()) {
        // The match ignores case and skips entries of the target app itself, so reopening the
        // dialog on an app's own key shows no conflict. If several packages hold the key, the
        // first in map iteration order wins. Example: map {"a.mail" to "M"}, target "b.notes",
        // pick "M" gives "a.mail".
        customShortcuts.entries.firstOrNull { it.value.equals(selectedChar, ignoreCase = true) && it.key != app.packageName }?.key
    } else null
    val conflictingApp = if (conflictingPackage != null) {
        // This only turns the package into a label. If allApps is empty or lacks that package, the
        // result is null, so no warning banner shows and the built-in check below runs even though
        // another app holds the key.
        allApps.firstOrNull { it.packageName == conflictingPackage }
    } else null

    // Detect built-in conflict: e.g. Super+V is default for Voice AI
    val systemBuiltInConflict = if (selectedChar.isNotBlank() && conflictingApp == null) {
        // The comparison is exact-case, which works because selectedChar comes from the uppercased
        // seed or from the uppercase grid keys. These keys must stay the same as the
        // isSystemBuiltIn list in the grid, or the tile hints and the banner will disagree.
        when (selectedChar) {
            "1", "2", "3", "4", "5" -> "Workspace ${selectedChar} Switch"
            "D" -> "App Launcher"
            "V" -> "Voice AI"
            "A" -> "AI Assistant Prompt"
            "T" -> "Cycle Theme"
            else -> null
        }
    } else null

    // A tap outside or the back gesture calls onDismiss without saving; only Enter and the confirm
    // button save.
    Dialog(onDismissRequest = onDismiss) {
        // Focus is requested once on the dialog content's first composition, after the requester
        // below is attached, so the key handler gets Enter, Escape and Backspace without a click first.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }

        // onPreviewKeyEvent sees keys on the way down, before any child, so Enter and the others
        // are handled here even when focus sits on a grid tile or a button. Returning true
        // consumes the event, and false lets it continue.
        Column(
            modifier = Modifier
                .dismissOnHomeOrEscape(onDismiss)
                .focusRequester(focusRequester)
                .focusable()
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown) {
                        // Only KeyDown is handled, so one press acts once and the matching KeyUp
                        // passes through.
                        when (event.key) {
                            Key.Enter, Key.NumPadEnter -> {
                                if (selectedChar.isNotBlank()) {
                                    // selectedChar is already uppercase here. An empty pick saves
                                    // nothing and the dialog still closes, so Enter then acts as
                                    // DONE.
                                    onSaveShortcut(selectedChar)
                                }
                                onDismiss()
                                true
                            }
                            // This closes without saving, and a picked but unsaved key is
                            // discarded.
                            Key.Escape -> {
                                onDismiss()
                                true
                            }
                            // This removes the stored activeShortcut, not the selected one. With no
                            // current key the event is not consumed and passes on.
                            Key.Backspace, Key.Delete -> {
                                if (activeShortcut != null) {
                                    onRemoveShortcut()
                                    onDismiss()
                                    true
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }
                    } else false
                }
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.85f)
                .clip(RoundedCornerShape(theme.style.cornerRadiusDp.dp))
                .background(theme.colors.surface.copy(alpha = 0.98f))
                .border(theme.style.borderWidthDp.dp, theme.colors.borderFocused, RoundedCornerShape(theme.style.cornerRadiusDp.dp))
                .padding(14.dp)
        ) {
            // Title Bar
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "⌨ ASSIGN SHORTCUT KEY",
                    color = theme.colors.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                // Like Escape, this closes without saving.
                Text(
                    text = "[✕]",
                    color = theme.colors.onSurfaceMuted,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.clickable { onDismiss() }
                )
            }

            Spacer(Modifier.height(6.dp))

            Text(
                text = "Target App: ${app.label}",
                color = theme.colors.onSurface,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // superKey only appears in text here and in the button labels; the key handling in
            // this dialog never reads it.
            Text(
                text = "Pressing [${superKey} + Key] will launch this app directly. Shortcuts are unique 1:1 mappings.",
                color = theme.colors.onSurfaceMuted,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace
            )

            Spacer(Modifier.height(8.dp))

            // Keyboard Grid (compact)
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // 36 tiles in 6 fixed columns give 6 rows. The grid takes weight 1f, so it gets
                // only the height left after the other rows; if its tiles do not fit there, the
                // grid scrolls.
                items(availableKeys) { keyChar ->
                    val isSelected = keyChar.equals(selectedChar, ignoreCase = true)
                    // This marks the key the app held when the dialog opened, even after another
                    // key is picked.
                    val isCurrentKey = keyChar.equals(activeShortcut, ignoreCase = true)
                    // Unlike conflictingPackage above, this lookup can return the target app's own
                    // package; the next line filters that case out.
                    val occupyingPackage = customShortcuts.entries.find { it.value.equals(keyChar, ignoreCase = true) }?.key
                    val isOccupiedByCustom = occupyingPackage != null && occupyingPackage != app.packageName
                    // This shows the part of the package name after the last dot, not the app
                    // label: "com.example.notes" gives "notes", and a name with no dot is shown
                    // whole.
                    val occupyingAppName = occupyingPackage?.substringAfterLast('.')

                    // Built-in keys are marked whether or not they are picked, but a custom
                    // mapping on the same key wins over the SYSTEM tint and label.
                    val isSystemBuiltIn = keyChar in listOf("1", "2", "3", "4", "5", "D", "V", "A", "T")

                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(3.dp))
                            .background(
                                when {
                                    // The order sets priority: a picked tile looks selected even
                                    // if another app or the system holds its key.
                                    isSelected -> theme.colors.primary.copy(alpha = 0.35f)
                                    isOccupiedByCustom -> theme.colors.warning.copy(alpha = 0.15f)
                                    isSystemBuiltIn -> theme.colors.info.copy(alpha = 0.12f)
                                    else -> theme.colors.surfaceVariant.copy(alpha = 0.3f)
                                }
                            )
                            .border(
                                width = if (isSelected) 1.5.dp else 0.5.dp,
                                color = when {
                                    isSelected -> theme.colors.primary
                                    isOccupiedByCustom -> theme.colors.warning.copy(alpha = 0.8f)
                                    isSystemBuiltIn -> theme.colors.info.copy(alpha = 0.6f)
                                    else -> theme.colors.surfaceVariant
                                },
                                shape = RoundedCornerShape(3.dp)
                            )
                            .clickable {
                                // Clicking the picked tile clears the pick, which turns the
                                // confirm button into DONE.
                                selectedChar = if (isSelected) "" else keyChar
                            }
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The text colour uses a different order from the background. The
                            // original key is tinted primary only when it is neither picked nor
                            // held by another app.
                            Text(
                                text = keyChar,
                                color = if (isSelected) theme.colors.onSurface else if (isOccupiedByCustom) theme.colors.warning else if (isCurrentKey) theme.colors.primary else theme.colors.onSurface,
                                fontSize = 11.sp,
                                fontWeight = if (isSelected || isOccupiedByCustom || isCurrentKey) FontWeight.Bold else FontWeight.Normal,
                                fontFamily = FontFamily.Monospace
                            )
                            // occupyingAppName is never null when isOccupiedByCustom is true,
                            // since both come from the same non-null package.
                            if (isOccupiedByCustom && occupyingAppName != null) {
                                Text(
                                    text = occupyingAppName,
                                    color = theme.colors.warning.copy(alpha = 0.8f),
                                    fontSize = 7.5.sp,
                                    fontFamily = FontFamily.Monospace,
                                    maxLines = 1
                                )
                            } else if (isSystemBuiltIn) {
                                Text(
                                    text = "SYSTEM",
                                    color = theme.colors.info.copy(alpha = 0.8f),
                                    fontSize = 7.5.sp,
                                    fontFamily = FontFamily.Monospace,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(6.dp))

            // Conflict Warning (if any)
            if (conflictingApp != null) {
                // The app-conflict banner and the built-in banner never show together, because
                // systemBuiltInConflict is only computed when conflictingApp is null.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(4.dp))
                        .background(theme.colors.warning.copy(alpha = 0.15f))
                        .border(1.dp, theme.colors.warning.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 6.dp)
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = "⚠️ KEY ALREADY MAPPED",
                            color = theme.colors.warning,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                        Text(
                            text = "Key [$selectedChar] is currently mapped to \"${conflictingApp.label}\". Reassigning will remove it from \"${conflictingApp.label}\".",
                            color = theme.colors.onSurface,
                            fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 12.sp
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
            } else if (systemBuiltInConflict != null) {
                // This banner shows only when no listed app holds the key, which includes the case
                // where the holder is missing from allApps.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(4.dp))
                        .background(theme.colors.info.copy(alpha = 0.12f))
                        .border(0.5.dp, theme.colors.info.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = "ℹ️ [${superKey}+${selectedChar}] is default for $systemBuiltInConflict. App shortcut will override it.",
                        color = theme.colors.info,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                Spacer(Modifier.height(6.dp))
            }

            // Bottom Action Bar
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Remove Key Button (shown only if there is already a key assigned to this app)
                if (activeShortcut != null) {
                    // This removes the stored key and closes, whatever the current pick is, so a
                    // key picked in this session is discarded.
                    Button(
                        onClick = {
                            onRemoveShortcut()
                            onDismiss()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = theme.colors.error.copy(alpha = 0.2f)),
                        shape = RoundedCornerShape(4.dp)
                    ) {
                        Text(
                            text = "🗑️ REMOVE ASSOCIATED KEY",
                            color = theme.colors.error,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                } else if (conflictingApp != null) {
                    // This branch only runs when activeShortcut is null, so this always clears the
                    // selection and the conflict disappears.
                    Button(
                        onClick = { selectedChar = activeShortcut ?: "" },
                        colors = ButtonDefaults.buttonColors(containerColor = theme.colors.surfaceVariant),
                        shape = RoundedCornerShape(4.dp)
                    ) {
                        Text(
                            text = "↺ UNDO CONFLICT",
                            color = theme.colors.onSurface,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                } else {
                    // With SpaceBetween, this keeps the confirm button at the right end when
                    // neither left-side button is shown.
                    Spacer(Modifier.width(1.dp)) // Placeholder
                }

                // Confirm Assignment Button
                Button(
                    onClick = {
                        if (selectedChar.isNotBlank()) {
                            // This is called even when selectedChar equals activeShortcut, so
                            // confirming an unchanged key saves it again.
                            onSaveShortcut(selectedChar)
                        }
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = if (conflictingApp != null) theme.colors.warning else theme.colors.primary),
                    shape = RoundedCornerShape(4.dp)
                ) {
                    // The label follows the click path: FORCE REASSIGN and SAVE KEY both call
                    // onSaveShortcut, while DONE only dismisses. Example: superKey "Meta" and pick
                    // "M", held by another app, give "🚀 FORCE REASSIGN [Meta+M]".
                    Text(
                        text = if (conflictingApp != null) {
                            "🚀 FORCE REASSIGN [${superKey}+${selectedChar}]"
                        } else if (selectedChar.isNotBlank()) {
                            "🚀 SAVE KEY [${superKey}+${selectedChar}]"
                        } else {
                            "DONE"
                        },
                        color = theme.colors.onBackground,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }
}
