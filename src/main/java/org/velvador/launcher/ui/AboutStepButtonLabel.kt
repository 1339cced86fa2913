package org.velvador.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * Label for a row-based content slot, called with the row's scope; only the theme is captured.
 */
class AboutStepButtonLabel(
    private val theme: VelvadorThemeDefinition,
) {
    @Composable
    fun RowScope.invoke() {
        Text(
            "⠶ SEND TO team@placeholder-software.example",
            color = theme.colors.surface,
            fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
        )
    }
}
