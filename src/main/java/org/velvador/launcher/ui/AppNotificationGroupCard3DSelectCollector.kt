/*
 * Forwards a requested notification index to the selection callback only when it is in range and
 * differs from the highlighted index captured when the collector was built.
 */
package org.velvador.launcher.ui

import kotlinx.coroutines.flow.FlowCollector
import org.velvador.launcher.model.AppNotificationGroup

class AppNotificationGroupCard3DSelectCollector(private val group: AppNotificationGroup, private val highlightedNotificationIndex: Int, private val onSelectNotificationIndex: (Int) -> Unit) : FlowCollector<Int> {
    public override suspend fun emit(value: Int) {
        // With 3 notifications and index 1 highlighted, 2 is forwarded, while 1, 3 and -1 are
        // dropped.
        if (value in 0 until this.group.notifications.size && value != this.highlightedNotificationIndex) {
            this.onSelectNotificationIndex.invoke(value)
        }
    }
}
