/*
 * Renders the hero card for the solid black wallpaper, and tapping it sends opaque black and the
 * name "Solid Black" to the callback.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class SolidBlackWallpaperItem(private val onApplySolidWallpaper: (Int, String) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // 0xFF000000 is a Long literal, and toInt keeps its low 32 bits as the ARGB Int.
        SolidWallpaperHeroCard(
            "Solid Pitch Black",
            "Pure OLED black (#000000) // Default dark theme wallpaper",
            "DEFAULT DARK",
            Color(0xFF000000),
            { onApplySolidWallpaper(0xFF000000.toInt(), "Solid Black") }
        )
    }
}
