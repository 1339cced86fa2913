/*
 * Turns a typed command into a device action or a reply, or hands it on to a language model.
 * IntentRouter.handleQuery normalises the query once, then tests a fixed chain of checks. Each
 * matching branch performs its side effect (reading the battery broadcast, opening a settings
 * screen, dialing, launching an app or setting a timer) and returns IntentResult.Handled. Only a
 * failed timer launch yields IntentResult.Error. A query no branch claims returns FallbackToLLM
 * with the caller's original text. The private openSettings helper is shared by the Wi-Fi,
 * Bluetooth and Display branches.
 */
package org.velvador.launcher.agent

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.service.ContactsService

/**
 * Routes local, direct execution commands (battery, wifi, sys, alarms, etc.) 
 * to Android system settings, Contacts, and broadcast receivers.
 */
class IntentRouter(private val context: Context) {

    /**
     * Checks run in this order and the first match wins. "power" alone does not stop a call or an
     * app launch, so "call power shop" reaches the call check.
     */
    fun handleQuery(query: String, installedApps: List<AppInfo>): IntentResult {
        // Every check below tests this lowercased, trimmed copy, so a bare "call" or "open" never
        // matches the prefix checks that need a trailing space.
        val q = query.lowercase().trim()
        
        // 1. Battery/Power
        val namesTarget = q.startsWith("call ") || q.startsWith("open ") || q.startsWith("launch ") || q.startsWith("start ")
        // Any query containing "battery" lands here, even one with a command prefix, so "open
        // battery saver" reports the battery level instead of launching an app.
        if (q == "battery" || q.contains("battery") || (q.contains("power") && !namesTarget)) {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // Passing a null receiver reads the last sticky ACTION_BATTERY_CHANGED broadcast
            // without registering anything, so nothing needs unregistering.
            val batteryStatus = context.registerReceiver(null, ifilter)
            val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // For example, level 180 on scale 200 gives 90.0, shown as "90%".
            val pct = level * 100f / scale
            val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // Only the charging and full states count as charging, so any other status, including
            // a missing one, reads as "Discharging".
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || 
                             status == BatteryManager.BATTERY_STATUS_FULL
            val statStr = if (isCharging) "Charging (AC/USB)" else "Discharging"
            return IntentResult.Handled("Battery: ${pct.toInt()}% [$statStr]\n\n" +
                                       "[Sources: Android BatteryManager API (ACTION_BATTERY_CHANGED)]\n" +
                                       "[Assumptions: Hardware fuel gauge calibration is accurate]")
        }

        // 2. WiFi Settings
        if (q == "wifi" || q.contains("wifi settings") || q.contains("open wifi")) {
            openSettings(Settings.ACTION_WIFI_SETTINGS)
            return IntentResult.Handled("✓ Opened Wi-Fi settings\n\n" +
                                       "[Sources: Android Settings.ACTION_WIFI_SETTINGS]\n" +
                                       "[Assumptions: None]")
        }

        // 3. Bluetooth Settings
        if (q == "bluetooth" || q.contains("bluetooth settings")) {
            openSettings(Settings.ACTION_BLUETOOTH_SETTINGS)
            return IntentResult.Handled("✓ Opened Bluetooth settings\n\n" +
                                       "[Sources: Android Settings.ACTION_BLUETOOTH_SETTINGS]\n" +
                                       "[Assumptions: None]")
        }

        // 4. Display/Screen Settings
        if (q.contains("display") || q.contains("brightness")) {
            openSettings(Settings.ACTION_DISPLAY_SETTINGS)
            return IntentResult.Handled("✓ Opened Display settings\n\n" +
                                       "[Sources: Android Settings.ACTION_DISPLAY_SETTINGS]\n" +
                                       "[Assumptions: None]")
        }

        // 5. Call commands
        if (q.startsWith("call ")) {
            val target = q.removePrefix("call ").trim()
            val service = ContactsService(context)
            // Contacts are loaded by a suspend call, so block until they are available.
            val contacts = runBlocking { service.loadContacts() }
            // Only the first search result is used. With no result, the reply is still Handled, so
            // a miss never reaches the LLM.
            val matched = service.searchContacts(target, contacts, 1).firstOrNull()
            if (matched != null) {
                service.dialPhoneNumber(matched.phoneNumber)
                return IntentResult.Handled("⠶ Calling ${matched.name} (${matched.phoneNumber})\n\n" +
                                           "[Sources: Local Contacts Database (ContactsContract.CommonDataKinds.Phone)]\n" +
                                           "[Assumptions: Selected first matching contact record]")
            } else {
                return IntentResult.Handled("⠶ Contact \"$target\" not found\n\n" +
                                           "[Sources: Local Contacts Database query]\n" +
                                           "[Assumptions: Contact name search returned 0 matches]")
            }
        }

        // 6. Dial commands
        if (q.startsWith("dial ")) {
            // The remainder is passed on unchanged and unvalidated, so "dial 555 0100" dials "555
            // 0100".
            val phone = q.removePrefix("dial ").trim()
            val service = ContactsService(context)
            service.dialPhoneNumber(phone)
            return IntentResult.Handled("⠶ Dialing $phone\n\n" +
                                       "[Sources: System Telephony Service (ACTION_DIAL)]\n" +
                                       "[Assumptions: Target string is a phone number to dial]")
        }

        // 7. Application launching (open/launch/start app)
        if (q.startsWith("open ") || q.startsWith("launch ") || q.startsWith("start ")) {
            // Only the leading command word is removed. For example, "open start menu" becomes
            // "start menu".
            val target = when {
                q.startsWith("open ") -> q.removePrefix("open ")
                q.startsWith("launch ") -> q.removePrefix("launch ")
                else -> q.removePrefix("start ")
            }.trim()
            // An exact label match is preferred; otherwise the first label containing the target
            // wins, so "open cam" can launch "Camera".
            val matchedApp = installedApps.firstOrNull { it.label.equals(target, ignoreCase = true) } 
                ?: installedApps.firstOrNull { it.label.lowercase().contains(target) }
            
            // With no match or no launch intent there is no return, so the query falls through.
            // For example, "start timer for 5 minutes" reaches the timer check below.
            if (matchedApp != null) {
                val intent = context.packageManager.getLaunchIntentForPackage(matchedApp.packageName)
                if (intent != null) {
                    // A NEW_TASK flag is required when the context starting the activity is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return IntentResult.Handled("✓ Launched ${matchedApp.label} [${matchedApp.packageName}]\n\n" +
                                               "[Sources: Android PackageManager.getLaunchIntentForPackage]\n" +
                                               "[Assumptions: Best matching application title selected]")
                }
            }
        }

        // 8. Alarm Timer
        val timerRegex = Regex("timer\\s+(?:for\\s+)?(\\d+)\\s*(hours|hour|hrs|hr|h|seconds|second|secs|sec|s|minutes|mins|min|m)?")
        // find searches anywhere in the query, so "set a timer for 90s" matches with amount 90 and
        // unit "s".
        val timerMatch = timerRegex.find(q)
        if (timerMatch != null) {
            // The group holds only digits, so the fallback of 5 applies only when the number is
            // too large for an Int.
            val amount = timerMatch.groupValues[1].toIntOrNull() ?: 5
            // An omitted unit leaves an empty string, which falls to minutes: "timer 10" gives 600
            // seconds.
            val unit = timerMatch.groupValues[2]
            val (secs, unitLabel) = when {
                // "timer for 2h" gives 7200 seconds labelled "hours".
                unit.startsWith("h") -> amount * 3600 to "hours"
                unit.startsWith("s") -> amount to "seconds"
                else -> amount * 60 to "minutes"
            }
            try {
                val intent = Intent(android.provider.AlarmClock.ACTION_SET_TIMER).apply {
                    putExtra(android.provider.AlarmClock.EXTRA_LENGTH, secs)
                    putExtra(android.provider.AlarmClock.EXTRA_MESSAGE, "Timer")
                    // False keeps the clock app's screen visible after the timer is set.
                    putExtra(android.provider.AlarmClock.EXTRA_SKIP_UI, false)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                return IntentResult.Handled("✓ Set timer for $amount $unitLabel\n\n" +
                                           "[Sources: Android AlarmClock.ACTION_SET_TIMER]\n" +
                                           "[Assumptions: Default system clock app handles timer intents]")
            } catch (e: Exception) {
                // This also catches the case where no installed app handles ACTION_SET_TIMER.
                return IntentResult.Error("Failed to trigger AlarmClock service: ${e.message}")
            }
        }

        // 9. Sys/Neofetch-style diagnostic lookup
        if (q == "sys" || q == "info" || q == "neofetch" || q.contains("system info")) {
            // RELEASE is the user-visible version string, not the numeric API level.
            val sdk = Build.VERSION.RELEASE
            val model = Build.MODEL
            val appsCount = installedApps.size
            // trimIndent strips the shared leading indentation so the reply lines start at column
            // zero.
            return IntentResult.Handled("""
                :: OS: Android ($sdk)
                :: Device: $model
                :: Apps Installed: $appsCount
                :: Shell: Agentic REPL v1.0

                [Sources: android.os.Build, Android PackageManager]
                [Assumptions: Device reporting hardware profile values]
            """.trimIndent())
        }

        // The original, un-normalised text is returned, keeping its case and whitespace for the
        // model.
        return IntentResult.FallbackToLLM(query)
    }

    /**
     * Shared by the Wi-Fi, Bluetooth and Display branches, which return Handled whether or not the
     * screen actually opened.
     */
    private fun openSettings(action: String) {
        try {
            val intent = Intent(action).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // silently handle missing system screens
        }
    }
}
