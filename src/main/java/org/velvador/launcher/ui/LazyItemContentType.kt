package org.velvador.launcher.ui

/**
 * Every row reports a null content type, so all rows share one type.
 */
class LazyItemContentType(
    val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Items have no content type; only the lookup is performed.
        items[index]
        return null
    }
}
