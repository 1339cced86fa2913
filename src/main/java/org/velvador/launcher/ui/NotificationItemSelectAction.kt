/*
 * Tapping a notification selects its index first and then opens it. The selection callback
 * therefore always runs before the open callback.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.NotificationItem

class NotificationItemSelectAction(private val onSelectNotificationIndex: (Int) -> Unit, private val notifIdx: Int, private val onOpenNotification: (NotificationItem) -> Unit, private val item: NotificationItem) : () -> Unit {
    public override fun invoke() {
        this.onSelectNotificationIndex.invoke(this.notifIdx)
        this.onOpenNotification.invoke(this.item)
    }
}
