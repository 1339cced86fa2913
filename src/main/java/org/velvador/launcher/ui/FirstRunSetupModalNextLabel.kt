/*
 * Picks the forward button's label from the current step's position. An index before the last tab
 * shows "Next Step →", and the last index or any larger one shows the save label. With three tabs,
 * indices 0 and 1 read Next and index 2 reads Save.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * Rótulo do botão de avançar: na última aba passa a indicar salvar e aplicar.
 */
internal class FirstRunSetupModalNextLabel(
    private val currentStepIndex: Int,
    private val availableTabs: List<SetupTab>,
    private val theme: VelvadorThemeDefinition
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        val text = if (currentStepIndex < availableTabs.size - 1) "Next Step →" else "Save & Apply Settings ✓"
        Text(
            text = text,
            color = theme.colors.surface,
            fontSize = 11.sp,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
            fontWeight = FontWeight.Bold
        )
    }
}
