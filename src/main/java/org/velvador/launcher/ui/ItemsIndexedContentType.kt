/*
 * Always returns a null content type, but indexing items first makes out-of-range indexes throw.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AppNotificationGroup

private class ItemsIndexedContentType(
    private val items: List<AppNotificationGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
