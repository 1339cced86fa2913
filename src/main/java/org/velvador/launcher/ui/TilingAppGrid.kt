/*
 * Renders pinned apps as a two-column grid of clickable tiles, each showing an icon, a lowercased
 * label and, when a hardware keyboard is detected, a hotkey badge. TilingAppGrid draws the header
 * and lazy grid, hands each AppInfo to AppTileCard, and wraps onAppClick so the callback receives
 * that tile's app. Both composables take colors, corner radius, border width, panel alpha and gap
 * from VelvadorTheme.current. Each composable runs its own keyboard check from LocalConfiguration,
 * redone only when the configuration object changes.
 */
package org.velvador.launcher.ui

import android.os.Build
import android.view.KeyCharacterMap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.theme.VelvadorTheme

/**
 * Pinned app tile grid in two columns, spaced by the theme's window gap.
 */
@Composable
fun TilingAppGrid(
    pinnedApps: List<AppInfo>,
    onAppClick: (AppInfo) -> Unit,
    modifier: Modifier = Modifier
) {
    val theme = VelvadorTheme.current
    val config = LocalConfiguration.current
    // Physical keyboard: QWERTY configuration, Q or A key present, or a Titan device
    val isPhysicalKeyboard = remember(config) {
        // The checks are joined with OR, so one match is enough; a touch-only device whose model
        // name contains "titan" in any letter case still counts as having a keyboard.
        config.keyboard == android.content.res.Configuration.KEYBOARD_QWERTY ||
        KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_Q) ||
        KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_A) ||
        Build.MODEL.contains("Titan", ignoreCase = true)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The super-key hint appears under the same condition that lets tiles show badges, so the
        // header and the badges agree.
        Text(
                text = if (isPhysicalKeyboard) ":: WORKSPACE TILES [SUPER + KEY]" else ":: WORKSPACE TILES",
                color = theme.colors.onSurfaceMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
            )
        // Fixed(2) splits the width into two equal columns, and the same theme gap is used on both
        // axes so rows and columns are spaced evenly.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            verticalArrangement = Arrangement.spacedBy(theme.style.windowGapDp.dp),
            horizontalArrangement = Arrangement.spacedBy(theme.style.windowGapDp.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // No key is given, so tiles are tracked by position; reordering pinnedApps matches
            // existing tiles to new apps by index.
            items(pinnedApps) { app ->
                AppTileCard(app = app, onClick = { onAppClick(app) })
            }
        }
    }
}

@Composable
fun AppTileCard(
    app: AppInfo,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val theme = VelvadorTheme.current

    // Modifier order matters here: clip comes before background so the fill follows the rounded
    // corners, and clickable comes before padding so the padded area is also tappable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(theme.style.cornerRadiusDp.dp))
            .background(theme.colors.surface.copy(alpha = theme.style.panelAlpha))
            .border(theme.style.borderWidthDp.dp, theme.colors.border, RoundedCornerShape(theme.style.cornerRadiusDp.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the icon and label the width the badge leaves free, so a long label is
        // cut with an ellipsis instead of pushing the badge off the tile.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.weight(1f)
        ) {
            AppIcon(icon = app.icon, label = app.label, size = 22.dp)

            // For example, a label "Maps" is shown as "maps"; lowercase() uses the default
            // locale's rules.
            Text(
                text = app.label.lowercase(),
                color = theme.colors.onSurface,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        val config = LocalConfiguration.current
        // Each tile repeats the detection and caches the result in its own remember slot.
        val isPhysicalKeyboard = remember(config) {
            config.keyboard == android.content.res.Configuration.KEYBOARD_QWERTY ||
            KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_Q) ||
            KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_A) ||
            Build.MODEL.contains("Titan", ignoreCase = true)
        }

        // Hotkey badge, shown only with a physical keyboard
        val hotkeyBadge = app.hotkeyBadge
        // A null, empty or whitespace-only badge such as "  " shows nothing; the local copy lets
        // the compiler smart-cast it to a non-null String for the Text below.
        if (isPhysicalKeyboard && !hotkeyBadge.isNullOrBlank()) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(theme.colors.surfaceVariant)
                    .border(0.5.dp, theme.colors.border, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text(
                    text = hotkeyBadge,
                    color = theme.colors.secondary,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
