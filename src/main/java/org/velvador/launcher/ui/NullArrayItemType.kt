/*
 * Content-type function that ignores its item and always returns null.
 */
package org.velvador.launcher.ui

object NullArrayItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
