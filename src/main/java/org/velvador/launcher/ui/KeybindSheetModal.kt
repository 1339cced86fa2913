/*
 * Shows a dialog that lists launcher keyboard shortcuts and prompt commands as a two-column table.
 * A fixed list of KeybindDoc entries, each read through its key and action properties, is passed
 * to a lazily laid out column, so only the visible rows are composed. Colors, corner radius and
 * border width come from the current VelvadorTheme, so the sheet follows whichever theme is
 * active. The function keeps no open or closed state of its own: onDismiss goes to the Dialog's
 * dismiss request, the header close label and the dismissOnHomeOrEscape modifier, and the sheet
 * closes only when the caller stops composing it.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.velvador.launcher.theme.VelvadorTheme

@Composable
fun KeybindSheetModal(onDismiss: () -> Unit) {
    // Read once per composition; every color and shape below comes from this value, so a theme
    // switch recomposes the sheet with the new values.
    val theme = VelvadorTheme.current
    // Rebuilt on every recomposition because it is not remembered. List order is display order,
    // and the entries are text only, so editing a label here changes nothing about what any key
    // actually does.
    val keybinds = listOf(
        KeybindDoc("Long-press Super", "Open App launcher (Alt / Sym key)"),
        KeybindDoc("Tap Super", "Toggle sticky leader latch (Super+Key)"),
        KeybindDoc("Super + Space", "Open App launcher (fuzzy search & favorites)"),
        KeybindDoc("Super + D", "Open App launcher"),
        KeybindDoc("App Launcher Tab/⌨", "Assign Super+Key custom launch shortcut"),
        KeybindDoc("Super + Enter", "Launch terminal (Termux)"),
        KeybindDoc("Super + A", "Focus prompt in AI agent mode (?)"),
        KeybindDoc("Super + B", "Launch web browser"),
        KeybindDoc("Super + P", "Launch phone / dialer"),
        KeybindDoc("Super + M", "Launch messaging app"),
        KeybindDoc("Super + C", "Launch camera"),
        KeybindDoc("Super + 1..5", "Switch Workspace [1:Fav, 2:Dev, 3:Comms, 4:Notify, 5:News]"),
        KeybindDoc("WS 4 Navigation", "Up/Down: App groups, Left/Right: Notifications"),
        KeybindDoc("Super + Q / Esc", "Clear prompt / dismiss overlay"),
        KeybindDoc("Space / Enter", "Launch centered app in carousel"),
        KeybindDoc("Swipe / D-pad ‹ ›", "Spin app carousel horizontally"),
        KeybindDoc("Super + /", "Toggle this keybindings sheet"),
        KeybindDoc("Prompt: >app", "Directly launch application"),
        KeybindDoc("Prompt: call <contact>", "Search & select contact to call"),
        KeybindDoc("Prompt: dial <number>", "Type phone number (auto numeric IME & physical ALT numbers)"),
        KeybindDoc("Prompt: sms <name> <msg>", "Direct SMS to contact"),
        KeybindDoc("Prompt: ?query", "Query AI agent directly"),
        KeybindDoc("Prompt: :whatsup [filter]", "Summarize notifications using AI without assumptions"),
        KeybindDoc("Prompt: :weather [city|reset]", "Refresh or set weather location"),
        KeybindDoc("Prompt: :forecast", "View 7-day weather forecast"),
        KeybindDoc("Prompt: :ai / :aistats", "Show Gemini / AI usage telemetry"),
        KeybindDoc("Prompt: :theme <id>", "Switch theme (Standard or Themes Hub)"),
        KeybindDoc("Prompt: :themes / :hub", "Browse 40 curated themes from theme-hub.example/themes"),
        KeybindDoc("Prompt: :clock [box|braille]", "Change clock style (or set under Themes)"),
        KeybindDoc("Prompt: !cmd", "Execute terminal command")
    )

    // The dismiss request covers the Dialog's own dismiss gestures, such as a back press or a tap
    // outside the dialog.
    Dialog(onDismissRequest = onDismiss) {
        // The 0.95 width fraction leaves a small margin inside the dialog window. Clip comes
        // before background so the fill follows the rounded corners, and the border reuses the
        // same shape so the outline and the fill line up. An alpha of 0.98 keeps the surface
        // almost opaque.
        Column(
            modifier = Modifier
                .dismissOnHomeOrEscape(onDismiss)
                .fillMaxWidth(0.95f)
                .clip(RoundedCornerShape(theme.style.cornerRadiusDp.dp))
                .background(theme.colors.surface.copy(alpha = 0.98f))
                .border(
                    theme.style.borderWidthDp.dp,
                    theme.colors.borderFocused,
                    RoundedCornerShape(theme.style.cornerRadiusDp.dp)
                )
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pins the title to the left edge and the close label to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "⌨ SHORTCUT CHEAT SHEET",
                    color = theme.colors.primary,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold
                )
                // Clip before clickable keeps the press ripple inside the small rounded rectangle.
                // Padding placed after clickable lies inside the touch area, which enlarges the
                // tap target beyond the glyphs.
                Text(
                    text = "[✕]",
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    color = theme.colors.onSurfaceMuted,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            // spacedBy(6.dp) combined with each row's 2dp top and bottom padding leaves 10dp
            // between the texts of adjacent rows.
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // No key function is given, so rows are identified by their position in the list.
                items(keybinds) { doc ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The key label is bold, in the secondary color and 11sp, one size larger
                        // than the action text, so it stands apart from it.
                        Text(
                            text = doc.key,
                            color = theme.colors.secondary,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold
                        )
                        // The Row gives no weights, so the key text is measured first and this
                        // text gets the width that remains. A long action therefore wraps within
                        // that space.
                        Text(
                            text = doc.action,
                            color = theme.colors.onSurfaceMuted,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
    }
}
