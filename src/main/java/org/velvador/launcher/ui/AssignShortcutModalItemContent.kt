package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * Renders a single keycap in the shortcut character picker.
 *
 * Cue layers:
 *  1. Selected keycap       — primary fill, surface text, thickest outline
 *  2. Current shortcut key  — tinted primary fill and outline
 *  3. Assigned to other app — muted surface and corner dot
 *
 * A conflict variant (selected + assigned to another app) uses the warning
 * colour instead of primary to signal an existing shortcut would be overwritten.
 */
@Composable
internal fun LazyGridItemScope.AssignShortcutModalItemContent(
    items:               List<String>,
    i:                   Int,
    currentKey:          String,
    allCustomShortcuts:  Map<String, String>,
    theme:               VelvadorThemeDefinition,
    selectedChar: MutableState<String>,
    app:                 AppInfo,
) {
    // Throws if i is outside items, so i must be an index into items.
    val item = items[i]

    // Exact match, unlike the currentKey checks below, which ignore case.
    val selected = item == selectedChar.value

    // Keys of allCustomShortcuts are package names; the app's own entry is skipped so its current
    // key is never marked as taken. Only whether a match exists is used, so which one firstOrNull
    // returns does not matter.
    val assignedToOther = allCustomShortcuts.entries
        .firstOrNull { it.value.equals(item, ignoreCase = true) && it.key != app.packageName }
        ?.key
    val isConflict = assignedToOther != null

    // Background: selection wins, then current key, then assignment hint
    val bgColor = when {
        // Must precede the plain selected branch, or a conflicting selection would show the normal
        // primary fill.
        selected && isConflict  -> theme.colors.warning.copy(alpha = 0.35f)
        selected               -> theme.colors.primary
        // Current key outranks the conflict hint even if another app shares the same character.
        item.equals(currentKey, ignoreCase = true) -> theme.colors.primary.copy(alpha = 0.2f)
        isConflict             -> theme.colors.surfaceVariant.copy(alpha = 0.5f)
        else                   -> theme.colors.surfaceVariant
    }

    // Border width mirrors visual weight: selected > current-key > default
    val borderWidth = when {
        // Conflict does not change width, only colour.
        selected               -> 1.5.dp
        item.equals(currentKey, ignoreCase = true) -> 1.dp
        else                   -> 0.5.dp
    }

    val borderColor = when {
        selected && isConflict  -> theme.colors.warning
        selected                -> theme.colors.primary
        item.equals(currentKey, ignoreCase = true) -> theme.colors.primary
        isConflict              -> theme.colors.onSurfaceMuted.copy(alpha = 0.4f)
        else                    -> theme.colors.border
    }

    // clip comes before background so the fill follows the rounded corners; the border repeats the
    // same shape.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(4.dp))
            .background(bgColor)
            .border(width = borderWidth, color = borderColor, shape = RoundedCornerShape(4.dp))
            .clickable { selectedChar.value = item },
        contentAlignment = Alignment.Center
    ) {
        // Surface text contrasts with the solid primary fill; the translucent warning fill needs
        // warning-coloured text instead.
        val textColor = when {
            selected && !isConflict -> theme.colors.surface
            selected                -> theme.colors.warning
            item.equals(currentKey, ignoreCase = true) -> theme.colors.primary
            isConflict              -> theme.colors.onSurfaceMuted
            else                    -> theme.colors.onSurface
        }

        Text(
            text = item,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )

        // Corner dot for assigned-to-other keys: subtler when not selected
        if (isConflict) {
            // Declared after Text so the dot draws on top of the label.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(3.dp)
                    .size(4.dp)
                    .clip(CircleShape)
                    .background(
                        if (selected) theme.colors.warning
                        else          theme.colors.onSurfaceMuted
                    )
            )
        }
    }
}
