/*
 * Draws a bold monospace label naming one workspace number in the theme's primary color, for use
 * inside a Row.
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
internal fun RowScope.WorkspaceLabel(
    activeWorkspace: Int,
    activeWsExcludedCount: Int,
    theme: VelvadorThemeDefinition,
) {
    // The count is appended only when above zero. Workspace 2 with 3 excluded shows "↺ WS 2 (3)",
    // and with 0 excluded shows "↺ WS 2".
    Text(
        text = "↺ WS $activeWorkspace${if (activeWsExcludedCount > 0) " ($activeWsExcludedCount)" else ""}",
        color = theme.colors.primary,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
    )
}
