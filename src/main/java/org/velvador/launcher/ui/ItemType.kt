package org.velvador.launcher.ui

/** Content type for lazy list items; always null. */
internal class ItemType<T>(private val items: List<T>) : (Int) -> Any? {
    /**
     * The result is always null, so every item shares one content type. The lookup still throws
     * for an out-of-range `i`.
     */
    override operator fun invoke(i: Int): Any? = items[i].let { null }
}
