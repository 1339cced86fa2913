/*
 * Groups one app's notifications; its count, newest time and clearable flag are recomputed from
 * the list on every read.
 */
package org.velvador.launcher.model

import android.graphics.drawable.Drawable

data class AppNotificationGroup(
    val packageName: String,
    val appName: String,
    val appIcon: Drawable? = null,
    val notifications: List<NotificationItem> = emptyList(),
    val categoryTag: String = "App"
) {
    val unreadCount: Int get() = notifications.size
    /**
     * An empty list yields 0L.
     */
    val latestPostTime: Long get() = notifications.maxOfOrNull { it.postTime } ?: 0L
    /**
     * False when the list is empty.
     */
    val hasClearable: Boolean get() = notifications.any { it.isClearable }
}
