/*
 * Adapts a per-wallpaper content-type function to the index-based lookup a lazy list uses.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.service.MatchedWallpaper

class MatchedWallpaperContentType(private val contentType: (MatchedWallpaper) -> Any?, private val items: List<MatchedWallpaper>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
