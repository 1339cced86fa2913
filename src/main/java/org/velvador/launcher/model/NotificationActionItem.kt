/*
 * Pairs a notification action's title with an optional PendingIntent to fire.
 */
package org.velvador.launcher.model

import android.app.PendingIntent

data class NotificationActionItem(val title: String, val actionIntent: PendingIntent? = null)
