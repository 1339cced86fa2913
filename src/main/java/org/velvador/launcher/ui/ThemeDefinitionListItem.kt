/*
 * Renders one theme as a wallpaper card and applies the chosen image when it is tapped. The shared
 * useWordmark and wallVariant states are read during composition, so changing either one
 * re-renders the card with a different image, subtitle or badge. The image is the wordmark
 * wallpaper when that toggle is on and such a wallpaper exists, and otherwise the theme's default
 * wallpaper.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Locale
import org.velvador.launcher.theme.VelvadorThemeDefinition

class ThemeDefinitionListItem(private val items: List<VelvadorThemeDefinition>, private val useWordmark: MutableState<Boolean>, private val wallVariant: MutableState<String>, private val onApplyWallpaperUrl: (String, String) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val themeDef = items[index]
        // Strip variant prefixes/suffixes to get the base theme folder name
        val themeFolderName = themeDef.id.removePrefix("100-").removeSuffix("-oled").removeSuffix("-day").removeSuffix("-day-high-contrast").removeSuffix("-high-contrast")
        // Fallback order is wallpaperUrl, then the first listed wallpaper, then the folder's
        // velvador.webp. For example, "100-nord-oled" yields folder "nord".
        val defaultWallpaperUrl = if (themeDef.wallpaperUrl.isNotBlank()) {
    themeDef.wallpaperUrl
} else if (themeDef.wallpapers.isNotEmpty()) {
    themeDef.wallpapers.first()
} else "https://raw.githubusercontent.com/omacom/velvador/quattro/themes/${themeFolderName}/backgrounds/velvador.webp"
        // This is the first listed wallpaper whose URL contains wordmark or velvador, ignoring
        // case, or null when none does.
        val wordmarkUrl = themeDef.wallpapers.firstOrNull { it.contains("wordmark", ignoreCase = true) || it.contains("velvador", ignoreCase = true) }
        val activeUrl = if (useWordmark.value && wordmarkUrl != null) wordmarkUrl else defaultWallpaperUrl
        // The index is padded to two digits, so index 3 with name Dusk shows "#03 Dusk". The
        // subtitle prefers wordmark, then motif, then a fixed fallback.
        WallpaperCardItem("#${String.format("%02d", themeDef.index)} ${themeDef.name}", if (useWordmark.value) "Wordmark Artwork" else if (themeDef.motif.isNotBlank()) "Motif: ${themeDef.motif}" else "Authentic Asset", wallVariant.value.uppercase(Locale.ROOT), activeUrl) {
    // The name is built when the card is tapped from the current toggle, for example "Dusk
    // (Asset)" when it is off.
    val wallpaperDisplayName = "${themeDef.name} (${if (useWordmark.value) "Wordmark" else "Asset"})"
    onApplyWallpaperUrl(activeUrl, wallpaperDisplayName)
}
    }
}
