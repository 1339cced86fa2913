package org.velvador.launcher.ui

// Every row uses the default (null) content type.
class IndexedItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws IndexOutOfBoundsException for an index outside items.
        items[index]
        return null
    }
}
