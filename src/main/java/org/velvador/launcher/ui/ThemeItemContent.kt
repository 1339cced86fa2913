/*
 * Renders one built-in theme row of a lazy list through ThemeRowItem, active when its id equals
 * currentTheme's id, with a select action bound to it and no wallpaper action.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.velvador.launcher.theme.VelvadorThemeDefinition

class ThemeItemContent(
    private val items: List<VelvadorThemeDefinition>,
    private val currentTheme: VelvadorThemeDefinition,
    private val theme: VelvadorThemeDefinition,
    private val onThemeSelected: (VelvadorThemeDefinition, Boolean) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This local shadows the theme property, so this.theme below refers to the property.
        val theme = items[index]
        ThemeRowItem(
            theme = theme,
            isActive = theme.id == currentTheme.id,
            currentTheme = this.theme,
            onApplyWallpaper = null,
            onClick = ThemeSelectAction(onThemeSelected, theme, onDismiss),
        )
    }
}
