/*
 * Describes a wallpaper by title and category; url, motif and solidColor are optional.
 */
package org.velvador.launcher.ui

internal data class CuratedWallpaper(
    val title: String,
    val category: String,
    val url: String = "",
    val motif: String = "",
    val solidColor: Int? = null,
)
