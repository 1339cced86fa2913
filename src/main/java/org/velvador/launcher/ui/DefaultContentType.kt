/*
 * Content-type function that returns null for every item, whatever its value.
 */
package org.velvador.launcher.ui

public object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: kotlin.Any?): Nothing? = null
}
