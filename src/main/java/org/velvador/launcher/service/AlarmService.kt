/*
 * Reads the system's next scheduled alarm clock and formats it as a day label plus a time, and
 * opens the device's alarm screen. getNextAlarm returns null when there is no AlarmManager, no
 * alarm, or the trigger time is not in the future. The day is "Today", "Tomorrow", or an
 * abbreviated weekday and day of month, and the time pattern follows the user's 12/24-hour
 * setting.
 */
package org.velvador.launcher.service

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AlarmService(private val context: Context) {

    fun getNextAlarm(): NextAlarmInfo? {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return null
        val alarm = alarmManager.nextAlarmClock ?: return null
        
        val triggerTime = alarm.triggerTime
        // An alarm whose trigger time has already passed is treated as none.
        if (triggerTime <= System.currentTimeMillis()) return null

        // Format: 19:30 or 7:30 PM
        val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"
        
        val alarmCal = Calendar.getInstance().apply { timeInMillis = triggerTime }
        val nowCal = Calendar.getInstance()
        val tomorrowCal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }

        // Day and year are compared together; adding a day to tomorrowCal rolls the year, so on
        // Dec 31 an alarm on Jan 1 reads "Tomorrow".
        val day = when {
            alarmCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR) && 
                alarmCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) -> "Today"
            alarmCal.get(Calendar.DAY_OF_YEAR) == tomorrowCal.get(Calendar.DAY_OF_YEAR) && 
                alarmCal.get(Calendar.YEAR) == tomorrowCal.get(Calendar.YEAR) -> "Tomorrow"
            else -> SimpleDateFormat("EEE dd", Locale.getDefault()).format(Date(triggerTime))
        }

        val time = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(triggerTime))
        // The label reads like "Tomorrow 7:30 AM" and is returned with the raw trigger time.
        return NextAlarmInfo("$day $time", triggerTime)
    }

    fun openAlarms() {
        // Fall back to the set-alarm screen if the alarm list cannot be opened
        try {
            val intent = Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS)
            // NEW_TASK lets the activity start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // If both intents fail, the exception is swallowed and no screen opens.
            try {
                val intent = Intent(android.provider.AlarmClock.ACTION_SET_ALARM)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e2: Exception) {
            }
        }
    }
}
