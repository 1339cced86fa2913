package org.velvador.launcher.ui

/**
 * Returns the content type for the item at the given index by applying the item-based
 * [contentType] lambda to `items[index]`.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Calls contentType on every invocation; results are never cached per index.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
