/*
 * Dismisses one notification by passing its key to the dismiss callback. The item is fixed when
 * the action is built.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.NotificationItem

class NotificationItemDismissAction(private val onDismissNotification: (String) -> Unit, private val item: NotificationItem) : () -> Unit {
    public override fun invoke() {
        this.onDismissNotification.invoke(this.item.key)
    }
}
