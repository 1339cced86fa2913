/*
 * Returns the content type of the item at an index; an out-of-range index throws.
 */
package org.velvador.launcher.ui

class ItemsContentTypeAccessor(
    private val contentType: (Any) -> Any?,
    private val items: Array<Any>
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
