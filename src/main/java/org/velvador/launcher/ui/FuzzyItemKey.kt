/*
 * Turns a list index into a key by calling the key function with that index and the item stored
 * there.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

class FuzzyItemKey(
    private val key: (Int, AppInfo) -> Any,
    private val items: List<AppInfo>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
