/*
 * Mirrors the device's active notifications, read through MediaNotificationListenerService, into
 * observable flows: a flat item list and per-package groups. When demo mode is on, a built-in
 * sample set is used instead. Posted, removed and dismiss events all call refreshNotifications,
 * which signals a conflated channel. One collector coroutine waits 200 ms and then runs
 * performRefresh, which parses, filters and groups. Opening a notification or running an action
 * sends its PendingIntent with activity options, and opening falls back to launch intents. The
 * demo-mode flag and demoItems are shared by the refresh, dismiss and toggle paths, so while demo
 * mode is on, dismissals edit demoItems instead of cancelling real notifications.
 */
package org.velvador.launcher.service

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.service.notification.StatusBarNotification

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.velvador.launcher.model.AppNotificationGroup
import org.velvador.launcher.model.NotificationActionItem
import org.velvador.launcher.model.NotificationItem

/**
 * Constructing an instance publishes it as the companion instance, starts the refresh collector
 * and queues a first refresh, so one construction is enough to begin publishing state.
 */
class NotificationHubService(private val context: Context) {

    companion object {
        @Volatile
        var instance: NotificationHubService? = null
    }

    /**
     * Uptime in milliseconds of the last openNotification call that was accepted; only accepted
     * calls update it.
     */
    private var lastOpenTimestamp = 0L

    /**
     * Background scope for the refresh collector; SupervisorJob keeps one failing child from
     * cancelling the scope's other children.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * CONFLATED holds at most one pending signal, so trySend never suspends, and any number of
     * requests made during a delay or a refresh collapse into one follow-up run.
     */
    private val refreshChannel = Channel<Unit>(Channel.CONFLATED)

    /**
     * Icon and label caches keyed by package name, filled lazily by parseNotification; nothing
     * here clears them, so the first successful lookup per package stays in use.
     */
    private val appIconCache = ConcurrentHashMap<String, Drawable>()
    private val appNameCache = ConcurrentHashMap<String, String>()

    /**
     * Parsed items in the order the listener returned them, minus this app's own notifications and
     * textless ones.
     */
    private val _notifications = MutableStateFlow<List<NotificationItem>>(emptyList())
    val notifications: StateFlow<List<NotificationItem>> = _notifications.asStateFlow()

    /**
     * One group per package, built from the same list that is published to _notifications.
     */
    private val _groupedNotifications = MutableStateFlow<List<AppNotificationGroup>>(emptyList())
    val groupedNotifications: StateFlow<List<AppNotificationGroup>> = _groupedNotifications.asStateFlow()

    private val _hasPermission = MutableStateFlow(false)
    val hasPermission: StateFlow<Boolean> = _hasPermission.asStateFlow()

    private val _isDemoMode = MutableStateFlow(false)
    val isDemoMode: StateFlow<Boolean> = _isDemoMode.asStateFlow()

    /**
     * Wall-clock time of the latest arrival; observers react to a change, and because StateFlow
     * drops equal values, two arrivals in the same millisecond emit once.
     */
    private val _notificationArrivalTrigger = MutableStateFlow(0L)
    val notificationArrivalTrigger: StateFlow<Long> = _notificationArrivalTrigger.asStateFlow()

    @Volatile
    private var demoItems: MutableList<NotificationItem> = CopyOnWriteArrayList()

    /**
     * The instance is published before the collector starts, so callbacks that reach it through
     * the companion can already queue refreshes.
     */
    init {
        instance = this

        // Debounce bursts of refresh requests
        scope.launch {
            // Receives signals until the channel closes. A burst of signals gives at most two
            // refreshes: the first signal starts the 200 ms delay, later ones collapse into one
            // pending signal, and that signal drives a single follow-up run.
            for (signal in refreshChannel) {
                delay(200)
                // Exceptions are caught so that one failed refresh does not end the loop; later
                // signals are still processed.
                try {
                    performRefresh()
                } catch (e: Exception) {
                }
            }
        }

        // Queues the initial load through the same debounced path.
        refreshNotifications()
    }

    /**
     * Asks the listener service for the permission state and stores it in _hasPermission, which
     * performRefresh reads instead of querying again.
     */
    fun isPermissionGranted(): Boolean {
        val granted = MediaNotificationListenerService.isPermissionGranted(context)
        _hasPermission.value = granted
        return granted
    }

    fun notifyArrival() {
        _notificationArrivalTrigger.value = System.currentTimeMillis()
    }

    /**
     * The notification argument is ignored; every event triggers a full rescan of the active
     * notifications rather than an incremental update.
     */
    fun onNotificationPosted(sbn: StatusBarNotification?) {
        notifyArrival()
        refreshNotifications()
    }

    fun onNotificationRemoved(sbn: StatusBarNotification?) {
        refreshNotifications()
    }

    /**
     * Permission is updated synchronously before the signal, so the debounced refresh sees the
     * current state.
     */
    fun refreshNotifications() {
        _hasPermission.value = isPermissionGranted()
        refreshChannel.trySend(Unit)
    }

    /**
     * Skips the debounce and runs performRefresh on the caller's coroutine, so it can overlap a
     * collector run. It returns whatever _notifications holds afterwards, which may be the other
     * run's result.
     */
    suspend fun getFreshNotifications(): List<NotificationItem> = withContext(Dispatchers.Default) {
        isPermissionGranted()
        performRefresh()
        _notifications.value
    }

    /**
     * Three outcomes: show the existing demo items, clear everything when permission is missing,
     * or parse the real notifications (falling back to a rebuilt demo set when demo mode is on and
     * nothing real was found).
     */
    private suspend fun performRefresh() {
        withContext(Dispatchers.Default) {
            // Demo mode with items left never consults the listener, so real notifications stay
            // hidden until demo mode is turned off.
            if (_isDemoMode.value && demoItems.isNotEmpty()) {
                val snapshot = demoItems.toList()
                val groups = groupItems(snapshot)
                _notifications.value = snapshot
                _groupedNotifications.value = groups
                return@withContext
            }

            if (!_hasPermission.value) {
                // Writes only when the list is not already empty.
                if (_notifications.value.isNotEmpty()) _notifications.value = emptyList()
                if (_groupedNotifications.value.isNotEmpty()) _groupedNotifications.value = emptyList()
                return@withContext
            }

            val service = MediaNotificationListenerService.instance
            // An unbound listener (null instance) is treated the same as having no active
            // notifications.
            val activeSbns = service?.activeNotifications ?: emptyArray()
            val pm = context.packageManager

            val parsedList = mutableListOf<NotificationItem>()
            for (sbn in activeSbns) {
                // The try sits around each notification, so one that fails to parse is logged and
                // the rest are still shown.
                try {
                    if (sbn.packageName == context.packageName) continue
                    val parsed = parseNotification(sbn, pm)
                    if (parsed != null) parsedList.add(parsed)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Reached in demo mode only when demoItems is empty, for example after all demo items
            // were dismissed. With permission and no real notifications, the full demo set is
            // rebuilt; if real notifications exist, they are shown instead.
            if (parsedList.isEmpty() && _isDemoMode.value) {
                ensureDemoItemsInitialized(pm)
                val snapshot = demoItems.toList()
                _notifications.value = snapshot
                _groupedNotifications.value = groupItems(snapshot)
            } else {
                val finalGroups = groupItems(parsedList)

                // Flows are written only when the new value differs from the current one, which
                // avoids re-emitting an unchanged list.
                if (_notifications.value != parsedList) {
                    _notifications.value = parsedList
                }

                if (_groupedNotifications.value != finalGroups) {
                    _groupedNotifications.value = finalGroups
                }
            }
        }
    }

    /**
     * Returns null when the notification object is missing or when title, text and subtext are all
     * blank; the caller drops those entries.
     */
    private fun parseNotification(sbn: StatusBarNotification, pm: PackageManager): NotificationItem? {
        val notification = sbn.notification ?: return null
        val extras = notification.extras

        // Uses the title, or else the big-content title, trimmed; an empty string when neither is
        // set.
        val title = (extras?.getCharSequence(Notification.EXTRA_TITLE)
            ?: extras?.getCharSequence(Notification.EXTRA_TITLE_BIG))?.toString()?.trim() ?: ""

        // Prefers the expanded big text, then the normal text, then the subtext, so a notification
        // with only a subtext shows it in both text and subText.
        val text = (extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras?.getCharSequence(Notification.EXTRA_TEXT)
            ?: extras?.getCharSequence(Notification.EXTRA_SUB_TEXT))?.toString()?.trim() ?: ""

        val subText = (extras?.getCharSequence(Notification.EXTRA_SUB_TEXT)
            ?: extras?.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))?.toString()?.trim()

        // subText can be null here while title and text are never null, which is why only subText
        // gets the null check.
        if (title.isBlank() && text.isBlank() && (subText == null || subText.isBlank())) return null

        // On a failed label lookup the name becomes the capitalised last package segment:
        // "com.example.mail" gives "Mail", and an empty last segment stays empty.
        val appName = appNameCache[sbn.packageName] ?: run {
            val name = try {
                val appInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    pm.getApplicationInfo(sbn.packageName, PackageManager.ApplicationInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getApplicationInfo(sbn.packageName, 0)
                }
                pm.getApplicationLabel(appInfo).toString()
            } catch (e: Exception) {
                val raw = sbn.packageName.substringAfterLast('.')
                if (raw.isNotEmpty()) raw.substring(0, 1).uppercase() + raw.substring(1) else raw
            }
            // putIfAbsent returns the value another thread stored first, if any, so concurrent
            // parses of the same package end up using one name.
            appNameCache.putIfAbsent(sbn.packageName, name) ?: name
        }

        // A failed icon lookup is not cached, since ConcurrentHashMap cannot hold null, so it is
        // retried on every refresh.
        val appIcon = appIconCache[sbn.packageName] ?: run {
            val icon = try {
                val appInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    pm.getApplicationInfo(sbn.packageName, PackageManager.ApplicationInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getApplicationInfo(sbn.packageName, 0)
                }
                pm.getApplicationIcon(appInfo)
            } catch (e: Exception) {
                null
            }
            if (icon != null) appIconCache.putIfAbsent(sbn.packageName, icon) ?: icon else null
        }

        // The large icon is loaded as a Drawable from its Icon; any load failure leaves it null.
        val largeIconDrawable = try {
            notification.getLargeIcon()?.loadDrawable(context)
        } catch (e: Exception) {
            null
        }

        // Also reads the older bitmap form of the large icon from the extras; both forms are
        // passed on to the item.
        val legacyLargeIconBitmap = try {
            extras?.getParcelable<android.graphics.Bitmap>(Notification.EXTRA_LARGE_ICON)
        } catch (e: Exception) {
            null
        }

        // Actions without a title are dropped; a notification with no actions array gets an empty
        // list.
        val actions = notification.actions?.mapNotNull { act ->
            val actTitle = act.title?.toString()
            if (actTitle.isNullOrBlank()) null else NotificationActionItem(actTitle, act.actionIntent)
        } ?: emptyList()

        // A `when` of zero or less falls back to the time the system posted the notification.
        val timestamp = if (notification.`when` > 0) notification.`when` else sbn.postTime
        // Uses the system key, or else package plus id, for example "com.example.app_7".
        val uniqueKey = sbn.key ?: "${sbn.packageName}_${sbn.id}"

        // A blank title is replaced by the app name, so every item shows some heading.
        return NotificationItem(
            key = uniqueKey,
            id = sbn.id,
            tag = sbn.tag,
            packageName = sbn.packageName,
            appName = appName,
            appIcon = appIcon,
            title = title.ifBlank { appName },
            text = text,
            subText = subText,
            postTime = timestamp,
            isOngoing = sbn.isOngoing,
            isClearable = sbn.isClearable,
            contentIntent = notification.contentIntent,
            actions = actions,
            largeIcon = legacyLargeIconBitmap,
            largeIconDrawable = largeIconDrawable,
            category = notification.category,
            isDemo = false
        )
    }

    /**
     * groupBy keeps first-seen order and the group's name and icon come from its first item.
     * Notifications inside a group are sorted newest first, and the groups are then ordered by
     * latestPostTime, highest first.
     */
    private fun groupItems(items: List<NotificationItem>): List<AppNotificationGroup> {
        val grouped = items.groupBy { it.packageName }
        return grouped.map { (pkgName, notifs) ->
            AppNotificationGroup(
                packageName = pkgName,
                appName = notifs.first().appName,
                appIcon = notifs.first().appIcon,
                notifications = notifs.sortedByDescending { it.postTime },
                categoryTag = deriveCategory(pkgName, notifs)
            )
        }.sortedByDescending { it.latestPostTime }
    }

    /**
     * The first matching keyword wins, so order matters: "com.example.callmail" contains "mail",
     * is checked before the phone keywords, and becomes "EMAIL". Packages with no keyword match
     * use the first notification's category in upper case, or "APP".
     */
    private fun deriveCategory(pkg: String, notifs: List<NotificationItem>): String {
        val lower = pkg.lowercase()
        return when {
            lower.contains("calendar") -> "CALENDAR"
            lower.contains("sms") || lower.contains("mms") || lower.contains("messaging") -> "SMS"
            lower.contains("gmail") || lower.contains("mail") || lower.contains("outlook") -> "EMAIL"
            lower.contains("whatsapp") -> "WHATSAPP"
            lower.contains("telegram") -> "TELEGRAM"
            lower.contains("signal") -> "SIGNAL"
            lower.contains("slack") -> "SLACK"
            lower.contains("discord") -> "DISCORD"
            lower.contains("dialer") || lower.contains("phone") || lower.contains("call") -> "PHONE"
            else -> notifs.firstOrNull()?.category?.takeIf { it.isNotBlank() }?.uppercase() ?: "APP"
        }
    }

    /**
     * In demo mode the item is removed from demoItems and both flows are republished immediately,
     * without the listener. Otherwise the notification is cancelled through the listener and a
     * refresh is queued; without a bound listener the method returns and queues nothing.
     */
    fun dismissNotification(key: String) {
        if (_isDemoMode.value) {
            demoItems.removeAll { it.key == key }
            _notifications.value = demoItems.toList()
            _groupedNotifications.value = groupItems(demoItems)
            return
        }

        val service = MediaNotificationListenerService.instance ?: return
        try {
            service.cancelNotification(key)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        refreshNotifications()
    }

    /**
     * Cancels only this package's clearable notifications, one by one, so ongoing ones stay. A
     * missing listener or a null active list ends the call before any refresh is queued.
     */
    fun dismissAppGroup(packageName: String) {
        if (_isDemoMode.value) {
            demoItems.removeAll { it.packageName == packageName }
            _notifications.value = demoItems.toList()
            _groupedNotifications.value = groupItems(demoItems)
            return
        }

        val service = MediaNotificationListenerService.instance ?: return
        val activeSbns = service.activeNotifications ?: return
        for (sbn in activeSbns) {
            if (sbn.packageName == packageName && sbn.isClearable) {
                try {
                    service.cancelNotification(sbn.key)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        refreshNotifications()
    }

    /**
     * Clearing demoItems leaves demo mode on; a later refresh that has permission but finds no
     * real notifications rebuilds the full demo set.
     */
    fun dismissAllNotifications() {
        if (_isDemoMode.value) {
            demoItems.clear()
            _notifications.value = emptyList()
            _groupedNotifications.value = emptyList()
            return
        }

        val service = MediaNotificationListenerService.instance ?: return
        try {
            service.cancelAllNotifications()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        refreshNotifications()
    }

    /**
     * Uses uptime because it is unaffected by wall-clock changes. With taps at 1000, 1200 and 1400
     * ms, the second tap is ignored (200 < 350) and does not move the stamp, so the third is
     * accepted (400 ms after the first).
     */
    fun openNotification(item: NotificationItem) {
        // Ignore repeated taps in quick succession
        val now = android.os.SystemClock.uptimeMillis()
        if (now - lastOpenTimestamp < 350) {
            return
        }
        lastOpenTimestamp = now

        // The activity, when present, is used as the sending context; otherwise the service's own
        // context is used.
        val mainAct = org.velvador.launcher.MainActivity.instance
        val fallbackCtx = mainAct ?: context

        mainAct?.hideKeyboard()

        // From API 34 the options allow the PendingIntent to start activities from the background
        // on this sender's behalf. If anything goes wrong while building them, the options are
        // null and the intent is sent without them.
        var options: android.os.Bundle? = null
        try {
            options = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                android.app.ActivityOptions.makeBasic().apply {
                    pendingIntentBackgroundActivityStartMode =
                        android.app.ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                }.toBundle()
            } else {
                android.app.ActivityOptions.makeBasic().toBundle()
            }
        } catch (e: Throwable) {
            options = null
        }

        var intentSent = false

        // The fill-in intent adds a new-task flag and a reset-task-if-needed flag; how much of it
        // is merged follows the usual PendingIntent fill-in rules.
        val fillInIntent = Intent().apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        }

        if (item.contentIntent != null) {
            try {
                if (options != null) {
                    item.contentIntent.send(fallbackCtx, 0, fillInIntent, null, null, null, options)
                } else {
                    item.contentIntent.send(fallbackCtx, 0, fillInIntent)
                }
                // Set only when send returns normally, so a cancelled or failing content intent
                // falls through to the launch fallbacks.
                intentSent = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Fallback chain: the package's own launch intent, then an installed app whose package
        // name contains this one or whose label matches the app name ignoring case, then a
        // category-based intent.
        if (!intentSent) {
            try {
                val pm = fallbackCtx.packageManager

                var launchIntent: Intent? = pm.getLaunchIntentForPackage(item.packageName)

                if (launchIntent == null) {
                    val installedApps = pm.getInstalledApplications(0)
                    val resolved = installedApps.find { appInfo: android.content.pm.ApplicationInfo ->
                        appInfo.packageName != item.packageName &&
                                (appInfo.packageName.contains(item.packageName, ignoreCase = true) ||
                                pm.getApplicationLabel(appInfo).toString().equals(item.appName, ignoreCase = true))
                    }
                    if (resolved != null) {
                        launchIntent = pm.getLaunchIntentForPackage(resolved.packageName)
                    }
                }

                // The category is upper-cased before matching, so the platform's lowercase "email"
                // category matches "EMAIL".
                if (launchIntent == null && item.category != null) {
                    launchIntent = when (item.category.uppercase()) {
                        "SMS", "MESSAGING" -> {
                            // Uses the default SMS app when one is set, and otherwise a generic
                            // messaging main intent.
                            val defaultSms = android.provider.Telephony.Sms.getDefaultSmsPackage(context)
                            if (defaultSms != null) pm.getLaunchIntentForPackage(defaultSms)
                            else Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MESSAGING)
                        }
                        "EMAIL" -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_EMAIL)
                        "CALENDAR" -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR)
                        else -> null
                    }
                }

                // When every fallback gives null, nothing is started and no error reaches the
                // caller.
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    if (mainAct != null) {
                        mainAct.startActivity(launchIntent)
                    } else {
                        context.startActivity(launchIntent)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Runs whether or not anything launched, so a clearable real notification is cancelled
        // once it has been opened; demo items are left in place.
        if (item.isClearable && !item.isDemo) {
            dismissNotification(item.key)
        }
    }

    /**
     * Unlike openNotification there is no repeated-tap guard, and the fill-in intent adds only the
     * new-task flag. An action with no intent does nothing.
     */
    fun executeAction(action: NotificationActionItem) {
        val mainAct = org.velvador.launcher.MainActivity.instance
        val fallbackCtx = mainAct ?: context

        var options: android.os.Bundle? = null
        try {
            options = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                android.app.ActivityOptions.makeBasic().apply {
                    pendingIntentBackgroundActivityStartMode =
                        android.app.ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                }.toBundle()
            } else {
                android.app.ActivityOptions.makeBasic().toBundle()
            }
        } catch (e: Throwable) {
            options = null
        }

        val fillInIntent = Intent().apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            if (action.actionIntent != null) {
                if (options != null) {
                    action.actionIntent.send(fallbackCtx, 0, fillInIntent, null, null, null, options)
                } else {
                    action.actionIntent.send(fallbackCtx, 0, fillInIntent)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turning demo mode on builds and publishes the sample set right away and bumps the arrival
     * trigger. Turning it off clears the samples and queues a refresh, which brings back the real
     * list.
     */
    fun toggleDemoMode() {
        _isDemoMode.value = !_isDemoMode.value
        if (_isDemoMode.value) {
            val pm = context.packageManager
            ensureDemoItemsInitialized(pm)
            _notifications.value = demoItems.toList()
            _groupedNotifications.value = groupItems(demoItems)
            notifyArrival()
        } else {
            demoItems.clear()
            refreshNotifications()
        }
    }

    /**
     * Forces demo mode on and republishes the rebuilt set without bumping the arrival trigger.
     */
    fun loadDemoNotifications() {
        _isDemoMode.value = true
        val pm = context.packageManager
        ensureDemoItemsInitialized(pm)
        _notifications.value = demoItems.toList()
        _groupedNotifications.value = groupItems(demoItems)
    }

    /**
     * Always rebuilds the whole set and replaces demoItems, so items dismissed earlier come back,
     * and their post times are reset relative to the current time.
     */
    private fun ensureDemoItemsInitialized(pm: PackageManager) {
        val now = System.currentTimeMillis()

        val calendarIcon = findInstalledIcon(pm, listOf("calendar", "google.android.calendar"))
        val smsIcon = findInstalledIcon(pm, listOf("messaging", "mms", "sms"))
        val emailIcon = findInstalledIcon(pm, listOf("gm", "gmail", "mail", "email"))
        val waIcon = findInstalledIcon(pm, listOf("whatsapp"))
        val slackIcon = findInstalledIcon(pm, listOf("slack", "discord"))

        val fakeNotifs = mutableListOf<NotificationItem>()

        // Post times are offsets in milliseconds before now. Within the calendar group, demo_cal_1
        // at now − 300_000 sorts ahead of demo_cal_2 at now − 2_100_000.
        fakeNotifs.add(
            NotificationItem(
                key = "demo_cal_1",
                packageName = "com.google.android.calendar", appName = "Google Calendar", appIcon = calendarIcon,
                title = "Sprint Planning Sync", text = "11:00 AM – 11:45 AM • Google Meet link ready",
                subText = "Work Calendar", postTime = now - 300_000,
                category = "CALENDAR", isDemo = true,
                actions = listOf(NotificationActionItem("Join Meet"), NotificationActionItem("Snooze 10m"))
            )
        )
        fakeNotifs.add(
            NotificationItem(
                key = "demo_cal_2",
                packageName = "com.google.android.calendar", appName = "Google Calendar", appIcon = calendarIcon,
                title = "Reminder: Project Review Deadline", text = "Workspace 4 Notification Hub completion check at 3:00 PM",
                subText = "Reminders", postTime = now - 2_100_000,
                category = "CALENDAR", isDemo = true,
                actions = listOf(NotificationActionItem("Mark Done"))
            )
        )

        fakeNotifs.add(
            NotificationItem(
                key = "demo_sms_1",
                packageName = "com.google.android.apps.messaging", appName = "Messages", appIcon = smsIcon,
                title = "Sarah Connor", text = "Hey! Are we still good for lunch today? Let me know where to meet.",
                subText = "+1 (555) 234-5678", postTime = now - 720_000,
                category = "SMS", isDemo = true,
                actions = listOf(NotificationActionItem("Reply"), NotificationActionItem("Mark Read"))
            )
        )
        fakeNotifs.add(
            NotificationItem(
                key = "demo_sms_2",
                packageName = "com.google.android.apps.messaging", appName = "Messages", appIcon = smsIcon,
                title = "Bank of America Alert", text = "One-time passcode is 492-817. Do not share this code with anyone.",
                subText = "Security", postTime = now - 3_000_000,
                category = "SMS", isDemo = true,
                actions = listOf(NotificationActionItem("Copy Code"))
            )
        )

        fakeNotifs.add(
            NotificationItem(
                key = "demo_email_1",
                packageName = "com.google.android.gm", appName = "Gmail", appIcon = emailIcon,
                title = "GitHub: Notifications", text = "[velvador-launcher] PR #62: feat(workspace): Add Workspace 4 Notifications Hub with 2D scrolling merged!",
                subText = "updates@project.example", postTime = now - 1_320_000,
                category = "EMAIL", isDemo = true,
                actions = listOf(NotificationActionItem("View PR"), NotificationActionItem("Archive"))
            )
        )
        fakeNotifs.add(
            NotificationItem(
                key = "demo_email_2",
                packageName = "com.google.android.gm", appName = "Gmail", appIcon = emailIcon,
                title = "Flight Confirmation: Qantas QF11", text = "Booking confirmed: LAX to SYD. Gate opens at 21:40. Digital boarding pass attached.",
                subText = "Travel", postTime = now - 5_700_000,
                category = "EMAIL", isDemo = true,
                actions = listOf(NotificationActionItem("Boarding Pass"))
            )
        )

        fakeNotifs.add(
            NotificationItem(
                key = "demo_wa_1",
                packageName = "com.whatsapp", appName = "WhatsApp", appIcon = waIcon,
                title = "Mobile Dev Crew (5 unread)", text = "Alex: Check out the new 2D notification carousel on Workspace 4! Looks amazing.",
                subText = "Group Chat", postTime = now - 480_000,
                category = "WHATSAPP", isDemo = true,
                actions = listOf(NotificationActionItem("Reply"), NotificationActionItem("Mute 8h"))
            )
        )
        fakeNotifs.add(
            NotificationItem(
                key = "demo_wa_2",
                packageName = "com.whatsapp", appName = "WhatsApp", appIcon = waIcon,
                title = "David Vance", text = "Sent a photo 📷: 'Titan 2 keyboard layout in dark mode'",
                subText = "Direct", postTime = now - 2_400_000,
                category = "WHATSAPP", isDemo = true,
                actions = listOf(NotificationActionItem("Open Chat"))
            )
        )

        fakeNotifs.add(
            NotificationItem(
                key = "demo_slack_1",
                packageName = "com.Slack", appName = "Slack", appIcon = slackIcon,
                title = "#general • Velvador Core", text = "Elena: Version 1.3.62 released with unified notification hub and app grouping.",
                subText = "Velvador Workspace", postTime = now - 120_000,
                category = "SLACK", isDemo = true,
                actions = listOf(NotificationActionItem("Reply in Thread"))
            )
        )

        // A new list is assigned rather than the old one being mutated, so a snapshot already
        // taken from the previous list is not affected.
        demoItems = CopyOnWriteArrayList(fakeNotifs)
    }

    /**
     * Returns the icon of the first installed app, in the package manager's order, whose
     * lowercased package name contains any keyword; a short keyword such as "gm" matches widely.
     * Returns null when nothing matches or the lookup throws.
     */
    private fun findInstalledIcon(pm: PackageManager, keywords: List<String>): Drawable? {
        return try {
            @Suppress("DEPRECATION")
            val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            apps.find { appInfo: android.content.pm.ApplicationInfo ->
                val pkg = appInfo.packageName.lowercase()
                keywords.any { pkg.contains(it) }
            }?.let { pm.getApplicationIcon(it) }
        } catch (e: Exception) {
            null
        }
    }
}
