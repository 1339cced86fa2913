/*
 * Maps an index to the list element's key; a null key passes through.
 */
package org.velvador.launcher.ui

class ListItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
