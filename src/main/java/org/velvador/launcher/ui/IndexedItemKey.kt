package org.velvador.launcher.ui

// ===== KEY AND CONTENT TYPE CLASSES =====

class IndexedItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Passes both position and item to key; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
