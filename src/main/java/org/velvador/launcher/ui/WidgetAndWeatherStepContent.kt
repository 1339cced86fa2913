/*
 * Shows the fixed heading and instruction text for the weather location part of a setup step,
 * coloured from the theme. Apart from the theme it takes no input and keeps no state, and it draws
 * no input controls.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

internal class WidgetAndWeatherStepContent(
    private val theme: VelvadorThemeDefinition,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The heading uses the bold onSurface style, which sets it apart from the muted hint text
        // below.
        Text(
            "Weather Location & Preferences:", color = theme.colors.onSurface, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
        )
        // The padding puts 2dp above and 4dp below the hint, separating it from the heading and
        // from whatever follows.
        Text(
            "Set automatic location detection via GPS/IP, or specify a custom city override (e.g. Sydney, London, Tokyo):",
            color = theme.colors.onSurfaceMuted,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(top = 2.dp, bottom = 4.dp)
        )

    }
}
