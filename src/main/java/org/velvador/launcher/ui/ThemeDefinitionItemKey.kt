package org.velvador.launcher.ui

import org.velvador.launcher.theme.VelvadorThemeDefinition

// Maps a list index to the key of the theme definition at that position
class ThemeDefinitionItemKey(private val key: (VelvadorThemeDefinition) -> Any, private val items: List<VelvadorThemeDefinition>) : (Int) -> Any {
    /**
     * Index must lie within items. Keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
