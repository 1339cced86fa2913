/*
 * Draws the fixed "← Back" text for the setup modal's back button in small monospace type,
 * coloured with the theme's onSurface colour.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * Rótulo do botão de voltar do modal de configuração inicial.
 */
internal class FirstRunSetupModalBackLabel(
    private val theme: VelvadorThemeDefinition
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Text(
            text = "← Back",
            color = theme.colors.onSurface,
            fontSize = 11.sp,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
        )
    }
}
