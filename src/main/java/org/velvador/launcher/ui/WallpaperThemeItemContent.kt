/*
 * Renders one wallpaper-theme row of a lazy list through ThemeRowItem, with an apply-wallpaper
 * action and a select action both bound to that theme; the select action also receives the shared
 * autoDownloadWallpaper state.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.velvador.launcher.theme.VelvadorThemeDefinition

class WallpaperThemeItemContent(
    private val items: List<VelvadorThemeDefinition>,
    private val currentTheme: VelvadorThemeDefinition,
    private val theme: VelvadorThemeDefinition,
    private val onApplyWallpaper: (VelvadorThemeDefinition) -> Unit,
    private val onThemeSelected: (VelvadorThemeDefinition, Boolean) -> Unit,
    private val onDismiss: () -> Unit,
    private val autoDownloadWallpaper: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Shadows the theme property; this.theme below refers to the property.
        val theme = items[index]
        // For example, ids "100-ocean" and "ocean" both reduce to "ocean", so the row shows as
        // active.
        ThemeRowItem(
            theme = theme,
            // Ids are compared both as-is and without their "100-" prefix
            isActive = theme.id == currentTheme.id || theme.id.removePrefix("100-") == currentTheme.id.removePrefix("100-"),
            currentTheme = this.theme,
            onApplyWallpaper = WallpaperApplyAction(onApplyWallpaper, theme),
            onClick = WallpaperThemeSelectAction(onThemeSelected, theme, onDismiss, autoDownloadWallpaper),
        )
    }
}
