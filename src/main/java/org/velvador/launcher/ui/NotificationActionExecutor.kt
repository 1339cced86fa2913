/*
 * Runs a notification action through the current NotificationHubService instance. If there is no
 * instance, the action is dropped without notice.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.NotificationActionItem
import org.velvador.launcher.service.NotificationHubService

object NotificationActionExecutor : (NotificationActionItem) -> Unit {
    public override fun invoke(action: NotificationActionItem) {
        val inst = NotificationHubService.instance
        if (inst != null) {
            inst.executeAction(action)
        }
    }
}
