package org.velvador.launcher.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * Shows "type to filter apps..." placeholder when the search query is empty,
 * then delegates to the inner text field composable.
 */
internal class SearchPlaceholder(
    private val theme: VelvadorThemeDefinition,
    private val searchQuery: MutableState<String>,
) {
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        // The placeholder is drawn only while the query is empty.
        if (searchQuery.value.isEmpty()) {
            Text(
                "type to filter apps...",
                color = theme.colors.onSurfaceMuted,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        // Called unconditionally, so the editable field is present whether or not the placeholder
        // shows.
        innerTextField()
    }
}
