/*
 * Returns null as the content type for every row. It still reads the row, so an index out of range
 * throws.
 */
package org.velvador.launcher.ui

class NotificationItemTypeProvider(private val items: List<Any?>) : (Int) -> Any? {
    public override fun invoke(index: Int): Any? {
        this.items.get(index)
        return null
    }
}
