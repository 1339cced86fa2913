/*
 * Turns an (index, group) key function into an index-only one, looking the group up first.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AppNotificationGroup

private class ItemsIndexedKey(
    private val key: (Int, AppNotificationGroup) -> Any,
    private val items: List<AppNotificationGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
