/*
 * Stores the full argument set of the notification hub view so the same call can be made again on
 * recomposition. This includes the SharedFlow of carousel commands, the callbacks, the modifier
 * and the flag words. The only work happens in invoke, which passes them on to
 * recomposeNotificationHubView.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.SharedFlow
import org.velvador.launcher.model.AppNotificationGroup
import org.velvador.launcher.model.NotificationActionItem
import org.velvador.launcher.model.NotificationItem

/* Recomposition callback that re-invokes the hub view with its captured arguments and change flags. */
class NotificationHubViewRecompose(val groups: List<AppNotificationGroup>, val isFocused: Boolean, val isLarge: Boolean, val highlightedGroupIndex: Int, val highlightedNotificationIndex: Int, val navCommands: SharedFlow<CarouselNavCommand>, val onSelectGroup: (Int) -> Unit, val onSelectNotificationIndex: (Int) -> Unit, val onOpenNotification: (NotificationItem) -> Unit, val onDismissNotification: (String) -> Unit, val onExecuteAction: (NotificationActionItem) -> Unit, val onClearAll: () -> Unit, val onOpenSettings: () -> Unit, val onBack: () -> Unit, val onClose: () -> Unit, val isActive: Boolean, val modifier: Modifier, val changed: Int, val changed1: Int, val defaults: Int) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        // Keep this positional order in step with recomposeNotificationHubView. Many neighbouring
        // callbacks share a type, so swapping two of them would still compile.
        return recomposeNotificationHubView(this.groups, this.isFocused, this.isLarge, this.highlightedGroupIndex, this.highlightedNotificationIndex, this.navCommands, this.onSelectGroup, this.onSelectNotificationIndex, this.onOpenNotification, this.onDismissNotification, this.onExecuteAction, this.onClearAll, this.onOpenSettings, this.onBack, this.onClose, this.isActive, this.modifier, this.changed, this.changed1, this.defaults, composer, changedFlags)
    }
}
