/*
 * Shows a fixed monospaced note at 9sp in the theme's tertiary color as one lazy-list item; the
 * text is a literal, and no alarm data is read here.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import org.velvador.launcher.theme.VelvadorThemeDefinition

internal class AlarmClockNoteItemContent(
    private val theme: VelvadorThemeDefinition
) {
    @Composable
    fun LazyItemScope.invoke() {
        Text(
            text = "⠶ Reads next alarm clock from Android AlarmManager. Tapping the widget opens your Clock / Alarms app.",
            color = theme.colors.tertiary,
            fontSize = 9.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
