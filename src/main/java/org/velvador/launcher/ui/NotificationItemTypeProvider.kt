package org.velvador.launcher.ui

import kotlin.jvm.internal.Lambda

class NotificationItemTypeProvider(private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    public override fun invoke(index: Int): Any? {
        // Every index gets the same null content type, but an out-of-range index still throws.
        this.items.get(index)
        return null
    }
}
