package org.velvador.launcher.ui

// Default per-item lambda for the lazy list: yields null for every item.
internal object WallpapersTabNullContentType : (Any?) -> Nothing? {
    /**
     * Nothing? admits only null, so this can never return a content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
