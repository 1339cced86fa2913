/*
 * Shows a single bold monospace heading, coloured from the supplied theme, above the AI provider
 * choices in a lazy list. It takes no input and holds no state.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

internal class AiConfigHeaderItem(
    private val theme: VelvadorThemeDefinition,
) {

    @Suppress("UNUSED_PARAMETER")
    @Composable
    fun LazyItemScope.invoke() {
        androidx.compose.material3.Text(
            "Choose AI Agent Provider:",
            color = theme.colors.onSurface,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
    }
}
