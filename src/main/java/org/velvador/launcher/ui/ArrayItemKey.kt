/*
 * Maps an index to the non-null key of the array element there.
 */
package org.velvador.launcher.ui

class ArrayItemKey(private val key: (Any?) -> Any, private val items: Array<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
