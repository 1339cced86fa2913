/*
 * Content-type function that gives every matched wallpaper the same null type.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.service.MatchedWallpaper

object MatchedWallpaperNoContentType : (MatchedWallpaper) -> Any? {
    override fun invoke(wallpaper: MatchedWallpaper): Any? = null
}
