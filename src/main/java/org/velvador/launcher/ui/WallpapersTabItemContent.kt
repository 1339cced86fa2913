/*
 * Renders one lazy-list row by index: fetches that wallpaper, formats its motif and upper-cased
 * category for display, and gives the card a click action built from both apply callbacks.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class WallpapersTabItemContent(
    private val items: List<CuratedWallpaper>,
    private val onApplySolidWallpaper: (colorArgb: Int, category: String) -> Unit,
    private val onApplyWallpaperUrl: (url: String, category: String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val wallpaper = items[index]
        // A null solidColor stays null, so the card gets no fill color when the wallpaper has
        // none.
        WallpaperCardItem(
            title = wallpaper.title,
            motif = "Motif: ${wallpaper.motif}",
            category = wallpaper.category.uppercase(),
            // A blank URL means the card has no image to load.
            url = wallpaper.url.ifBlank { null },
            solidColor = wallpaper.solidColor?.let { Color(it) },
            onClick = CuratedWallpaperAction(wallpaper, onApplySolidWallpaper, onApplyWallpaperUrl),
        )
    }
}
