package org.velvador.launcher.ui

// Maps a list index to the key of the wallpaper at that position.
internal class WallpapersTabKeyAt(
    private val key: (CuratedWallpaper) -> Any?,
    private val items: List<CuratedWallpaper>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
