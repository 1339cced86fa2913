/*
 * Maps an index to contentType applied to the array element there.
 */
package org.velvador.launcher.ui

class ArrayItemContentType(private val contentType: (Any?) -> Any?, private val items: Array<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
