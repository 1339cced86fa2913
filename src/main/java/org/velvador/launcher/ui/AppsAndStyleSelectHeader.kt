/*
 * Shows the bold monospaced heading for choosing pinned favourite apps, coloured from the theme
 * and set slightly below the item above it.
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
internal fun LazyItemScope.AppsAndStyleSelectHeader(
    theme: VelvadorThemeDefinition,
) {
    // The count of six is only text in the heading. Nothing here counts or limits how many apps
    // get selected.
    Text(
        text = "Select Pinned Favorite Apps (6 recommended):",
        modifier = Modifier.Companion.padding(top = 4.dp),
        color = theme.colors.onSurface,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
    )
}
