package org.velvador.launcher.ui

/**
 * Returns the key for the item at the given index by applying the item-based [key] lambda
 * to `items[index]`.
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must lie within items' bounds, or List.get throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
