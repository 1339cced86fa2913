/*
 * Draws one entry of an app list as a row inside a lazy list, highlighting the entry whose
 * position matches a shared selection index. The class holds the whole list, the theme, the
 * mutable selected index, a click callback and a keyboard flag. Invoking it with an index inside a
 * LazyItemScope renders that entry. The selection is read from the shared state during
 * composition, so changing it elsewhere recomposes the rows and moves the highlight. A click
 * passes the entry to the callback but leaves the selected index unchanged.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.theme.VelvadorThemeDefinition

class RofiFuzzyLauncherItem(
    private val items: List<AppInfo>,
    private val theme: VelvadorThemeDefinition,
    private val selectedIndex: MutableIntState,
    private val onAppSelected: (AppInfo) -> Unit,
    private val hasHardwareKeyboard: Boolean
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within the bounds of items, or this lookup throws.
        val info = items[index]
        // Reading intValue during composition subscribes this row to the state, so any change to
        // the selection redraws it.
        val selIdx = selectedIndex.intValue
        val selected = index == selIdx

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .background(if (selected) theme.colors.selection else Color.Transparent)
                .border(
                    if (selected) 1.dp else 0.dp,
                    if (selected) theme.colors.primary else Color.Transparent,
                    RoundedCornerShape(4.dp)
                )
                .clickable { onAppSelected(info) }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AppIcon(icon = info.icon, label = info.label, size = 20.dp)
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = info.label,
                        color = if (selected) theme.colors.primary else theme.colors.onSurface,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = info.packageName,
                        color = theme.colors.onSurfaceMuted,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // A selected row always shows the launch hint instead of its badge. Otherwise the
            // badge appears only when a hardware keyboard is present and the badge is not blank.
            // For example, "a" renders "[a]", while null or "  " renders nothing.
            if (selected) {
                Text(
                    text = "[↵ Launch]",
                    color = theme.colors.primary,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold
                )
            } else if (hasHardwareKeyboard && !info.hotkeyBadge.isNullOrBlank()) {
                Text(
                    text = "[${info.hotkeyBadge}]",
                    color = theme.colors.tertiary,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
