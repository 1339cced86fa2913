/*
 * Turns an index into a key by applying key to items[index].
 */
package org.velvador.launcher.ui

private class SuperKeyStepItemKey(
    val key: (Any?) -> Any,
    val items: Array<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
