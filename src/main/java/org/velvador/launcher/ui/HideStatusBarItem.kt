/*
 * Draws a settings row with a title, a hint line and a checkbox for hiding the system status bar.
 * The current value comes in as hideSystemStatusBar and every change goes out through
 * onHideSystemStatusBarChange. The row holds no state, so the caller must store the new value and
 * recompose for the checkbox to change.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

@Composable
internal fun HideStatusBarItem(
    scope: LazyItemScope,
    hideSystemStatusBar: Boolean,
    theme: VelvadorThemeDefinition,
    onHideSystemStatusBarChange: (Boolean) -> Unit
) {
    // A tap anywhere on the row sends the negation of the current value, so true becomes false and
    // false becomes true, matching what the checkbox itself would report.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(theme.colors.surfaceVariant)
            .clickable { onHideSystemStatusBarChange(!hideSystemStatusBar) }
            .padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column whatever width the checkbox leaves, so a long hint wraps
        // instead of pushing the checkbox out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Hide Android Status Bar",
                color = theme.colors.onSurface,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            Text(
                text = "Default is hidden (immersive edge-to-edge). Uncheck to show system status bar.",
                color = theme.colors.onSurfaceMuted,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        // The callback is handed straight to the checkbox, which passes it the new checked value
        // itself rather than going through the row's negation.
        Checkbox(
            checked = hideSystemStatusBar,
            onCheckedChange = onHideSystemStatusBarChange,
            colors = CheckboxDefaults.colors(checkedColor = theme.colors.primary)
        )
    }
}
