/*
 * Content-type function for theme rows that always returns null.
 */
package org.velvador.launcher.ui

object ThemeNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
