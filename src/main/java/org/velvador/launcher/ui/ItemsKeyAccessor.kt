/*
 * Returns the key computed for the item at an index; an out-of-range index throws.
 */
package org.velvador.launcher.ui

class ItemsKeyAccessor(private val key: (Any) -> Any, private val items: Array<Any>) : (Int) -> Any {
  override fun invoke(index: Int) = key(items[index])
}
