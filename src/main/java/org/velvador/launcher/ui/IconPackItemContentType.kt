/*
 * Turns a per-pack content-type function into an index-based one by reading items at that index.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.theme.InstalledIconPack

class IconPackItemContentType(
    private val contentType: (InstalledIconPack) -> Any?,
    private val items: List<InstalledIconPack>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
