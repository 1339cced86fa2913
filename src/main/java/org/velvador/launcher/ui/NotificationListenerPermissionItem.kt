/*
 * Supplies a lazy-list item that shows a permission card for the media notification listener
 * service. The card shows whether access is currently granted. Its action opens the system
 * notification-listener settings screen.
 */
package org.velvador.launcher.ui

import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import org.velvador.launcher.service.MediaNotificationListenerService

object NotificationListenerPermissionItem {
    /**
     * Notification & Media Listener permission card.
     */
    internal val content: @Composable LazyItemScope.() -> Unit = {
        val context = LocalContext.current
        PermissionCard(
            "⠶",
            "Notifications & Media Listener",
            "Consolidates phone notifications in Workspace 4 Notifications Hub and displays real-time now-playing media in the status bar.",
            MediaNotificationListenerService.Companion.isPermissionGranted(context),
            "Enable Listener",
            "GRANTED",
            {
                // If launching fails, for instance because no activity handles this action, the
                // exception is swallowed so the card does nothing instead of crashing.
                try {
                    val intent =
                        Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                    // NEW_TASK is required because the composition's context may not be an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (_: Exception) {
                }
            },
        )
    }
}
