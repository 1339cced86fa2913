/*
 * Builds a lazy-list key for a row by calling the key function with the row index and that row's
 * element.
 */
package org.velvador.launcher.ui

class NotificationItemKeyProvider(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    public override fun invoke(index: Int): Any {
        return this.key.invoke(index, this.items.get(index))
    }
}
