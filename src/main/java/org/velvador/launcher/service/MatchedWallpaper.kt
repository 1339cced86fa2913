/*
 * Holds one wallpaper result: image URLs, resolution, category, purity, an optional distance
 * score, and color, favorite and view data.
 */
package org.velvador.launcher.service

data class MatchedWallpaper(
    val id: String,
    val fullUrl: String,
    val thumbUrl: String,
    val resolution: String,
    val category: String,
    val purity: String,
    val distanceScore: Float?,
    val colors: List<String> = emptyList(),
    val favorites: Int = 0,
    val views: Int = 0
)
