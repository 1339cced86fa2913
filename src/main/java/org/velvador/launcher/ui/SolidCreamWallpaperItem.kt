/*
 * Renders the hero card for the solid cream wallpaper, and tapping it sends that opaque color and
 * the name "Solid Cream" to the callback.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class SolidCreamWallpaperItem(private val onApplySolidWallpaper: (Int, String) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // 0xFFFBF1C7 is a Long literal, and toInt keeps its low 32 bits as the ARGB Int.
        SolidWallpaperHeroCard(
            "Solid Gruvbox Cream",
            "Warm vintage cream (#FBF1C7) // Default light theme wallpaper",
            "DEFAULT LIGHT",
            Color(0xFFFBF1C7),
            { onApplySolidWallpaper(0xFFFBF1C7.toInt(), "Solid Cream") }
        )
    }
}
