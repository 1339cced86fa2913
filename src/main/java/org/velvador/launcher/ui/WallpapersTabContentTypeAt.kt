/*
 * Turns a per-wallpaper content-type function into an index lookup; indexes outside items throw.
 */
package org.velvador.launcher.ui

internal class WallpapersTabContentTypeAt(
    private val contentType: (CuratedWallpaper) -> Any?,
    private val items: List<CuratedWallpaper>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
