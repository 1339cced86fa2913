/*
 * Draws a fixed bold monospace label at 10 sp in the theme's primary color, declared on RowScope
 * so it is called from inside a Row's content.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import org.velvador.launcher.theme.VelvadorThemeDefinition

@Composable
internal fun RowScope.AllWorkspacesLabel(theme: VelvadorThemeDefinition) {
    Text(
        text = "↺ All Workspaces",
        color = theme.colors.primary,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
    )
}
