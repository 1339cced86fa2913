/*
 * A one-argument function that ignores its item and always returns null.
 */
package org.velvador.launcher.ui

private object SuperKeyStepDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
