/*
 * Supplies a remove button's content as a composable RowScope lambda: a fixed "Remove" label in
 * the theme's error color, 10sp monospace like the cancel and assign labels.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

private class RemoveButtonLabel(private val theme: VelvadorThemeDefinition) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            "Remove",
            color = theme.colors.error,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace
        )
    }

}
