/*
 * Draws the title and explanation for the super-key setup step as two stacked monospace texts
 * inside a lazy list item, colored from the passed theme. It emits no layout container of its own,
 * so how the two texts are arranged is left to the surrounding item scope.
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

@Composable
internal fun LazyItemScope.SuperKeyStepHeader(
    theme: VelvadorThemeDefinition
) {
    // Bold 11sp title in the main text color, set apart from the muted description below it.
    Text(
        text = "Choose Physical Super / Modifier Key:",
        color = theme.colors.onSurface,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
    // Smaller muted description, whose vertical padding separates it from the title above and from
    // whatever follows.
    Text(
        text = "The Titan 2 Elite keyboard lacks a Windows/Meta key. Pick which physical key activates launcher chords (e.g. Super+B for browser, Super+1..4 for workspaces):",
        color = theme.colors.onSurfaceMuted,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(top = 2.dp, bottom = 4.dp)
    )
}
