/*
 * Relays system notification-listener callbacks to two other services. When connected, the
 * instance is published in the companion. Each connect, disconnect, post and removal asks
 * MediaPlaybackService to refresh and forwards the event to NotificationHubService, skipping
 * either one whose instance is null.
 */
package org.velvador.launcher.service

import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationManagerCompat

class MediaNotificationListenerService : NotificationListenerService() {

    companion object {
        /**
         * Volatile so that a write made in a listener callback is seen by any thread that reads
         * getInstance.
         */
        @Volatile
        internal var instance: MediaNotificationListenerService? = null

        fun getInstance(): MediaNotificationListenerService? = instance

        /**
         * Checks only whether this app is enabled as a listener, not whether the service is
         * currently connected.
         */
        fun isPermissionGranted(context: Context): Boolean {
            val enabledListeners = NotificationManagerCompat.getEnabledListenerPackages(context)
            return enabledListeners.contains(context.packageName)
        }
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
        // Trigger initial refresh of media sessions and notifications
        runCatching {
            MediaPlaybackService.instance?.triggerRefresh()
            NotificationHubService.instance?.refreshNotifications()
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        // Cleared only if it still points to this object, so a newer instance is not reset.
        if (instance == this) instance = null
        runCatching {
            MediaPlaybackService.instance?.triggerRefresh()
            NotificationHubService.instance?.refreshNotifications()
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        // Exceptions from the other services are swallowed; a failure in the first call skips the
        // second.
        runCatching {
            MediaPlaybackService.instance?.triggerRefresh()
            NotificationHubService.instance?.onNotificationPosted(sbn)
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        super.onNotificationRemoved(sbn)
        runCatching {
            MediaPlaybackService.instance?.triggerRefresh()
            NotificationHubService.instance?.onNotificationRemoved(sbn)
        }
    }
}
