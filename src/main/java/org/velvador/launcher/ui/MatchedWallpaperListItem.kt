/*
 * Renders one color-matched wallpaper as a card; tapping it applies the full-size image URL under
 * a name built from the current theme, the category and the distance score.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.util.Locale
import org.velvador.launcher.service.MatchedWallpaper
import org.velvador.launcher.theme.VelvadorThemeDefinition

class MatchedWallpaperListItem(private val items: List<MatchedWallpaper>, private val currentThemeDef: VelvadorThemeDefinition, private val onApplyWallpaperUrl: (String, String) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val wallpaper = items[index]
        MatchedWallpaperCardItem(wallpaper) {
    val distanceText = if (wallpaper.distanceScore != null) {
        // Locale.US keeps a dot as the decimal separator, so theme Dusk, category mountains and
        // score 3.14159 give "Dusk [MOUNTAINS ΔE 3.1]", or "Dusk [MOUNTAINS]" when the score is
        // null.
        val format = "%.1f".format(Locale.US, wallpaper.distanceScore)
        " ΔE $format"
    } else ""
    val categoryText = wallpaper.category.uppercase(Locale.ROOT)
    val wallpaperDisplayName = "${currentThemeDef.name} [${categoryText}$distanceText]"
    onApplyWallpaperUrl(wallpaper.fullUrl, wallpaperDisplayName)
}
    }
}
