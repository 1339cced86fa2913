/*
 * Turns a per-theme content-type function into an index-based one by reading items at that index.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.theme.VelvadorThemeDefinition

class ThemeItemContentType(
    private val contentType: (VelvadorThemeDefinition) -> Any?,
    private val items: List<VelvadorThemeDefinition>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
