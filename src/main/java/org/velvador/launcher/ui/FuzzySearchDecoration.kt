/*
 * Shows a muted monospace hint only while the query is empty, then always emits the given inner
 * text field; how the two are placed depends on the surrounding layout.
 */
package org.velvador.launcher.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

@Composable
internal fun FuzzySearchDecoration(
    theme: VelvadorThemeDefinition,
    searchQuery: MutableState<String>,
    innerTextField: @Composable () -> Unit
) {
    if (searchQuery.value.isEmpty()) {
        Text(
            "type to filter...",
            color = theme.colors.onSurfaceMuted,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
    }
    innerTextField()
}
