/*
 * Draws a thin divider in the theme's border colour as one lazy-list item.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.velvador.launcher.theme.VelvadorThemeDefinition

internal class DividerItem(private val theme: VelvadorThemeDefinition) : LazyItemFn {
  @Composable override fun invoke(scope: LazyItemScope) {
    // The 4 dp vertical padding adds 8 dp in total around the 0.5 dp line, keeping neighbouring
    // items apart.
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 4.dp),
        thickness = 0.5.dp,
        color = theme.colors.border)
  }
}
