/*
 * Renders one custom-theme row of a lazy list: invoke takes the theme at index and passes it to
 * CustomThemeRowItem with delete and select actions bound to it, marked active when its id equals
 * currentTheme's id.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.velvador.launcher.theme.VelvadorThemeDefinition

class CustomThemeItemContent(
    private val items: List<VelvadorThemeDefinition>,
    private val currentTheme: VelvadorThemeDefinition,
    private val theme: VelvadorThemeDefinition,
    private val onDeleteCustomTheme: (VelvadorThemeDefinition) -> Unit,
    private val onThemeSelected: (VelvadorThemeDefinition, Boolean) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must come from this same list.
        val customTheme = items[index]
        CustomThemeRowItem(
            customTheme = customTheme,
            isActive = customTheme.id == currentTheme.id,
            theme = theme,
            onDelete = CustomThemeDeleteAction(onDeleteCustomTheme, customTheme),
            onClick = CustomThemeSelectAction(onThemeSelected, customTheme, onDismiss),
        )
    }
}
