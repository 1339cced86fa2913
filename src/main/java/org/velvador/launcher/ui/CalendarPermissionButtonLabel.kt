/*
 * Renders a fixed bold monospace label for a calendar-permission button, colored with the theme's
 * surface color.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import org.velvador.launcher.theme.VelvadorThemeDefinition

class CalendarPermissionButtonLabel(
    private val theme: VelvadorThemeDefinition
) {
    @Composable
    operator fun invoke(scope: RowScope) = with(scope) {
        Text(
            text = "⠶ GRANT CALENDAR PERMISSION",
            color = theme.colors.surface,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}
