/*
 * Turns a per-pack key function into an index-based key lookup over items.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.theme.InstalledIconPack

class IconPackItemKey(
    private val key: (InstalledIconPack) -> String,
    private val items: List<InstalledIconPack>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
