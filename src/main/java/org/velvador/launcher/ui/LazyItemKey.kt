/*
 * Turns an index into a key by passing the index and items[index] to key.
 */
package org.velvador.launcher.ui

class LazyItemKey(
    val key: (Int, Any?) -> Any?,
    val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
