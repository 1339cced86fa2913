/*
 * Turns a per-theme key function into an index-based key lookup for wallpaper rows.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.theme.VelvadorThemeDefinition

class WallpaperThemeItemKey(
    private val key: (VelvadorThemeDefinition) -> String,
    private val items: List<VelvadorThemeDefinition>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
