/*
 * Maps an index to contentType applied to the list element there.
 */
package org.velvador.launcher.ui

class ListItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
