/*
 * Holds the display data for one notification and derives a short age label from its post time.
 * After a day, the label switches to a clock time.
 */
package org.velvador.launcher.model

import android.app.PendingIntent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class NotificationItem(
    val key: String,
    val id: Int = 0,
    val tag: String? = null,
    val packageName: String,
    val appName: String,
    val appIcon: Drawable? = null,
    val title: String,
    val text: String,
    val subText: String? = null,
    val postTime: Long = System.currentTimeMillis(),
    val isOngoing: Boolean = false,
    val isClearable: Boolean = true,
    val contentIntent: PendingIntent? = null,
    val actions: List<NotificationActionItem> = emptyList(),
    val largeIcon: Bitmap? = null,
    val largeIconDrawable: Drawable? = null,
    val category: String? = null,
    val isDemo: Boolean = false
) {
    /**
     * The label is recomputed against the current clock on each read, so it ages without
     * rebuilding the item.
     */
    val formattedTime: String
        get() {
            // A zero or negative post time gives an empty label.
            if (postTime <= 0) return ""
            val now = System.currentTimeMillis()
            val diff = now - postTime
            return when {
                diff < 60_000L -> "Just now"
                // Integer division truncates, so a difference of 150,000 ms gives "2m ago".
                diff < 3_600_000L -> "${diff / 60_000L}m ago"
                diff < 86_400_000L -> "${diff / 3_600_000L}h ago"
                else -> {
                    // Past 24 hours only the time of day is shown, with no date.
                    val sdf = SimpleDateFormat("h:mm a", Locale.getDefault())
                    sdf.format(Date(postTime))
                }
            }
        }
}
