/*
 * Adapts a per-theme content-type function to the index-based lookup that a lazy list uses.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.theme.VelvadorThemeDefinition

class ThemeDefinitionContentType(private val contentType: (VelvadorThemeDefinition) -> Any?, private val items: List<VelvadorThemeDefinition>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
