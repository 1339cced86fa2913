package org.velvador.launcher.ui

/**
 * Click handler for a curated wallpaper. Exactly one of the two callbacks runs per invocation.
 */
internal class CuratedWallpaperAction(private val curated: CuratedWallpaper, private val onApplySolidWallpaper: (Int, String) -> Unit, private val onApplyWallpaperUrl: (String, String) -> Unit) : () -> Unit {
    override fun invoke() {
        // Solid-color entries are applied as a flat color, all others by URL
        if (curated.solidColor != null) {
            // The URL is ignored here. The title is the display name in both branches.
            onApplySolidWallpaper(curated.solidColor, curated.title)
        } else {
            onApplyWallpaperUrl(curated.url, curated.title)
        }
    }
}
