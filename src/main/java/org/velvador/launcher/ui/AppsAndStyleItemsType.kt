package org.velvador.launcher.ui

/** Default content type for lazy list items: every item has none. */
object AppsAndStyleItemsType : Function1<Any?, Nothing?> {
    /**
     * This ignores its argument, so every item shares the same null content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
