/*
 * Maps a list index to contentType(items[index]), and an out-of-range index throws.
 */
package org.velvador.launcher.ui

private class SuperKeyStepItemContentType(
    val contentType: (Any?) -> Any?,
    val items: Array<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
