/*
 * Renders a list row with a title and a description beside a checkbox that shows the useUsageSort
 * flag passed in. The row and checkbox both report the requested value through onUsageSortChange,
 * and neither changes the flag itself. The checkbox only moves once the caller builds a new item
 * with the updated value.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.velvador.launcher.theme.VelvadorThemeDefinition

internal class UsageSortItem(
    private val theme: VelvadorThemeDefinition,
    private val onUsageSortChange: (Boolean) -> Unit,
    private val useUsageSort: Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .background(theme.colors.surfaceVariant)
                .clickable { onUsageSortChange(!useUsageSort) }
                .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text whatever width the checkbox leaves, so long text wraps
            // instead of pushing the checkbox out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Smart Usage-Based Apps",
                    color = theme.colors.onSurface,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                Text(
                    "Auto-sort home favorites by actual screen-time usage stats.",
                    color = theme.colors.onSurfaceMuted,
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            // Passing the callback straight through sends the checkbox's toggled value, the same
            // value a row tap sends.
            Checkbox(
                checked = useUsageSort,
                onCheckedChange = onUsageSortChange,
                colors = CheckboxDefaults.colors(checkedColor = theme.colors.primary),
            )
        }
    }
}
