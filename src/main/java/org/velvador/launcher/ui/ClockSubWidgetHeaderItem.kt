/*
 * Draws one lazy-list item of two monospace texts, a bold title over a smaller muted explanation,
 * both coloured from the theme given at construction.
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

internal class ClockSubWidgetHeaderItem(private val theme: VelvadorThemeDefinition) : LazyItemFn {
  @Composable override fun invoke(scope: LazyItemScope) {
    // The 11 sp bold title against the 10 sp regular description uses size and weight to set the
    // two lines apart.
    Text(
        "Modular Clock Sub-Widget Slot:",
        color = theme.colors.onSurface,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace)
    // Padding of 2 dp above and 4 dp below spaces the description from the title and from whatever
    // follows.
    Text(
        "Choose what dynamic information appears below the clock widget on your home desktop:",
        modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
        color = theme.colors.onSurfaceMuted,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace)
  }
}
