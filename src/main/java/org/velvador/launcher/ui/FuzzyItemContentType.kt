package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

class FuzzyItemContentType(private val items: List<AppInfo>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The item is read only for its index check; no content type is given.
        @Suppress("UNUSED_EXPRESSION")
        items[i]
        // Null puts every item in one shared content type.
        return null
    }
}
