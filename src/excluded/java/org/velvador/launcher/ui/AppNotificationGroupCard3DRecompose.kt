/*
 * Keeps every argument of the 3D notification-group card, along with its change and default flag
 * words. When this scope has to run again, invoke passes them all back unchanged to
 * recomposeAppNotificationGroupCard3D, together with the new composer.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composer
import org.velvador.launcher.model.AppNotificationGroup
import org.velvador.launcher.model.NotificationItem

/* Recomposition callback that re-invokes the card with its captured arguments and change flags. */
class AppNotificationGroupCard3DRecompose(val group: AppNotificationGroup, val highlightedNotificationIndex: Int, val rotation: Float, val scale: Float, val alpha: Float, val isFocused: Boolean, val position: Int, val isLarge: Boolean, val onClick: () -> Unit, val onSelectNotificationIndex: (Int) -> Unit, val onOpenNotification: (NotificationItem) -> Unit, val onDismissNotification: (String) -> Unit, val onLongClick: () -> Unit, val changed: Int, val changed1: Int, val defaults: Int) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        // The argument order must match recomposeAppNotificationGroupCard3D exactly. The composer
        // and changedFlags passed in here go last, after the three stored flag words.
        return recomposeAppNotificationGroupCard3D(this.group, this.highlightedNotificationIndex, this.rotation, this.scale, this.alpha, this.isFocused, this.position, this.isLarge, this.onClick, this.onSelectNotificationIndex, this.onOpenNotification, this.onDismissNotification, this.onLongClick, this.changed, this.changed1, this.defaults, composer, changedFlags)
    }
}
