package org.velvador.launcher.ui

/**
 * Default per-item lambda passed into the `items` family of functions; returns `null` for any item.
 */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores the item; as an object, every caller shares one instance.
     */
    override operator fun invoke(item: Any?): Any? = null
}
