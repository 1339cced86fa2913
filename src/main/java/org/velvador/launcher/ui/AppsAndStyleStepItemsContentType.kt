package org.velvador.launcher.ui

/**
 * Devolve o contentType do item na posição indicada da lista.
 */
class AppsAndStyleStepItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items; an out-of-range index throws.
        return contentType(items[index])
    }
}
