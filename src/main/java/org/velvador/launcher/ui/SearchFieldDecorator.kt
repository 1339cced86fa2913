/*
 * Builds a decoration-box lambda that shows a muted monospace placeholder with the feed count
 * while the shared query is empty, then emits the text field itself.
 */
package org.velvador.launcher.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.NewsFeed
import org.velvador.launcher.theme.VelvadorThemeDefinition

// Decoration box for the feed filter field: shows a placeholder while the query is empty.
internal fun searchFieldDecorator(
    allAvailableFeeds: List<NewsFeed>,
    theme: VelvadorThemeDefinition,
    searchQuery: MutableState<String>,
): @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
    if (searchQuery.value.isEmpty()) {
        // Only while the query is empty; with 12 feeds the hint reads "Filter 12 feeds...", and
        // typing one character hides it.
        Text(
            text = "Filter ${allAvailableFeeds.size} feeds...",
            color = theme.colors.onSurfaceMuted.copy(alpha = 0.6f),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
    innerTextField()
}
