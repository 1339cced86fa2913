/*
 * Finds the next calendar event instance in the coming 30 days through the calendar provider,
 * checking READ_CALENDAR before any query, and formats it for display.
 * CalendarEventInfo.formatDisplay builds a day label (Today, Tomorrow or a short weekday with day
 * of month) and adds a local time unless the event is all-day. openCalendar opens one event by id,
 * or the calendar app's main screen, and ignores launch failures.
 */
package org.velvador.launcher.service

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.text.format.DateFormat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The next event that has not started yet, as read from the calendar provider's instances.
 */
data class CalendarEventInfo(
    val eventId: Long,
    val title: String,
    val startMillis: Long,
    val allDay: Boolean = false
) {
    /** "Today 14:00 Standup", "Tomorrow Holiday", "Fri 19 09:30 Review". */
    fun formatDisplay(context: Context): String {
        // An all-day event starts at midnight UTC of its date, so its day is read in UTC.
        val zone = if (allDay) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()
        // Only the start is read in the chosen zone. Today and tomorrow below use the device's
        // default zone.
        val start = Calendar.getInstance(zone).apply { timeInMillis = startMillis }
        val now = Calendar.getInstance()
        // Adding one day of year to now still rolls over into the next year at year end.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        fun sameDay(a: Calendar, b: Calendar) = a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
        val day = when {
            sameDay(start, now) -> "Today"
            sameDay(start, tomorrow) -> "Tomorrow"
            else -> SimpleDateFormat("EEE dd", Locale.getDefault()).apply { timeZone = zone }.format(Date(startMillis))
        }
        if (allDay) return "$day $title"
        // The time follows the device's 12/24-hour setting. This formatter keeps the default zone,
        // and all-day events have already returned above.
        val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"
        return "$day ${SimpleDateFormat(pattern, Locale.getDefault()).format(Date(startMillis))} $title"
    }
}

class CalendarEventService(private val context: Context) {

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /** Looks 30 days ahead; null without the permission or when nothing is planned. */
    fun getNextUpcomingEvent(): CalendarEventInfo? {
        if (!hasPermission()) return null
        val now = System.currentTimeMillis()
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.ALL_DAY
        )
        return try {
            // The window is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. That exceeds Int range,
            // hence the 30L.
            CalendarContract.Instances.query(context.contentResolver, projection, now, now + 30L * 24 * 60 * 60 * 1000)?.use { c ->
                var next: CalendarEventInfo? = null
                while (c.moveToNext()) {
                    val begin = c.getLong(2)
                    // Instances overlapping the window can have begun before now, so begin >= now
                    // drops those. The strict < keeps the earliest instance, and the first one
                    // read on ties.
                    if (begin >= now && (next == null || begin < next.startMillis)) {
                        // Columns are read by projection position. A null title becomes empty, and
                        // ALL_DAY equal to 1 marks an all-day event.
                        next = CalendarEventInfo(c.getLong(0), c.getString(1) ?: "", begin, c.getInt(3) == 1)
                    }
                }
                next
            }
        } catch (_: Exception) {
            // Any provider failure, such as permission revoked after the check, reads as no event.
            null
        }
    }

    /** Opens the event, or the calendar app itself when the id is 0. */
    fun openCalendar(eventId: Long) {
        // Ids of 0 or below open the calendar app instead of an event.
        val intent = if (eventId > 0) {
            Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId))
        } else {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR)
        }
        try {
            // NEW_TASK is needed because the held context may not be an Activity. If no app
            // handles the intent, the exception is swallowed.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
        }
    }
}
