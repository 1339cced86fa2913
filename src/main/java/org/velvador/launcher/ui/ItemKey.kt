package org.velvador.launcher.ui

/** Key for lazy list items, built from the index and the item. */
internal class ItemKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * Indexes `items` directly, so `i` must be within the list the lazy list was built from.
     */
    override operator fun invoke(i: Int): Any = key(i, items[i])
}
