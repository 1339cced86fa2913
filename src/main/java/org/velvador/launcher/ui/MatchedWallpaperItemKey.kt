package org.velvador.launcher.ui

import org.velvador.launcher.service.MatchedWallpaper

// Maps a list index to the key of the wallpaper at that position
class MatchedWallpaperItemKey(private val key: (MatchedWallpaper) -> Any, private val items: List<MatchedWallpaper>) : (Int) -> Any {
    /**
     * Index must lie within items. Keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
