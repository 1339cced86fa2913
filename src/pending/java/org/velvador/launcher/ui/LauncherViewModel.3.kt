package org.velvador.launcher.ui

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.velvador.launcher.MainActivity
import org.velvador.launcher.model.ContactInfo
import org.velvador.launcher.model.LauncherPermissionsState
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.NewsFeed
import org.velvador.launcher.model.NotificationItem
import org.velvador.launcher.service.CalendarEventService
import org.velvador.launcher.service.ContactsService
import org.velvador.launcher.service.NotificationHubService

class LauncherViewModel(application: Application) : AndroidViewModel(application) {
    val contactsService: ContactsService = ContactsService(application)

    private val notificationHubService: NotificationHubService = NotificationHubService(application)

    private val calendarEventService: CalendarEventService = CalendarEventService(application)

    /**
     * The spare buffer of 32 lets emit return without waiting for a slow collector. With no
     * collector, an emitted command is simply dropped.
     */
    val carouselCommands = MutableSharedFlow<CarouselNavCommand>(extraBufferCapacity = 32)
    private val _uiState = MutableStateFlow(LauncherUiState())
    val uiState: StateFlow<LauncherUiState> = _uiState.asStateFlow()

    fun launchHighlightedNotification() {
        // Only signal the carousel when something is collecting its commands.
        if (carouselCommands.subscriptionCount.value > 0) {
            // Emitting in a coroutine keeps this call non-suspending, so the notification below
            // opens right after the command is queued, without waiting for the carousel.
            viewModelScope.launch { carouselCommands.emit(CarouselNavCommand.LAUNCH_CENTERED) }
        }
        val groups = _uiState.value.notificationGroups
        // A stale highlighted index falls back to the first group, and then to its first item.
        // With no groups or no items, nothing opens.
        val appGroup = groups.getOrNull(_uiState.value.highlightedNotificationGroupIndex)
            ?: groups.firstOrNull() ?: return
        val item = appGroup.notifications.getOrNull(_uiState.value.highlightedNotificationIndex)
            ?: appGroup.notifications.firstOrNull() ?: return
        openNotification(item)
    }

    fun dismissHighlightedNotification() {
        val groups = _uiState.value.notificationGroups
        if (groups.isEmpty()) return
        val appGroup = groups.getOrNull(_uiState.value.highlightedNotificationGroupIndex)
            ?: groups.firstOrNull() ?: return
        val item = appGroup.notifications.getOrNull(_uiState.value.highlightedNotificationIndex)
            ?: appGroup.notifications.firstOrNull() ?: return
        dismissNotification(item.key)
    }

    fun setHighlightedNotificationGroup(index: Int) {
        val groups = _uiState.value.notificationGroups
        // Out-of-range indices are ignored. The item index goes back to 0 so a position from the
        // previous group is not carried into this one.
        if (index in groups.indices) {
            _uiState.update { it.copy(highlightedNotificationGroupIndex = index, highlightedNotificationIndex = 0) }
        }
    }

    fun setHighlightedNotificationIndex(index: Int) {
        // This is not bounds-checked. Launch and dismiss fall back to the first item when the
        // index is out of range.
        _uiState.update { it.copy(highlightedNotificationIndex = index) }
    }

    fun refreshNotifications() {
        notificationHubService.refreshNotifications()
    }

    fun dismissNotification(key: String) {
        notificationHubService.dismissNotification(key)
    }

    fun dismissNotificationGroup(packageName: String) {
        notificationHubService.dismissAppGroup(packageName)
    }

    fun dismissAllNotifications() {
        notificationHubService.dismissAllNotifications()
    }

    fun openNotification(item: NotificationItem) {
        notificationHubService.openNotification(item)
    }

    fun toggleNotificationDemoMode() {
        notificationHubService.toggleDemoMode()
    }

    fun openNotificationListenerSettings() {
        try {
            // The flag is needed because the activity is started from the application context, not
            // from an activity.
            val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            getApplication<Application>().startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Entries parsed before a malformed element are kept, and the rest are dropped. Missing fields
     * take defaults, and every entry is marked custom.
     */
    private fun parseSavedCustomFeeds(json: String): List<NewsFeed> {
        val list = mutableListOf<NewsFeed>()
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(
                    NewsFeed(
                        name = obj.optString("name", "Custom Feed"),
                        url = obj.optString("url", ""),
                        description = obj.optString("description", ""),
                        category = obj.optString("category", "Custom"),
                        isCustom = true
                    )
                )
            }
        } catch (_: Exception) {}
        return list
    }
    fun refreshPermissionsState() {
        val ctx = getApplication<Application>()
        val hasContactsPermissionStatus = contactsService.hasPermission()
        val hasSmsPermissionStatus = contactsService.hasSmsPermission()
        val hasCalendarPermissionStatus = calendarEventService.hasPermission()

        val hasMicPermission = ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        val appOpsManager = ctx.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
        // This is null when the service is unavailable. Anything other than MODE_ALLOWED,
        // including MODE_DEFAULT, counts as no access.
        val usageStatsMode = appOpsManager?.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            ctx.packageName
        )
        val hasUsageStatsAccess = usageStatsMode == AppOpsManager.MODE_ALLOWED

        val homeIntent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }
        // With no default home chosen, Android resolves to its chooser, whose package differs from
        // ours, so this reads as not default.
        val resolveInfo = ctx.packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
        val isDefaultLauncher = resolveInfo?.activityInfo?.packageName == ctx.packageName

        _uiState.update {
            // The contacts and SMS flags are kept both at top level and inside permissions, so
            // both copies are written together.
            it.copy(
                hasContactsPermission = hasContactsPermissionStatus,
                hasSmsPermission = hasSmsPermissionStatus,
                permissions = LauncherPermissionsState(
                    hasContactsPermission = hasContactsPermissionStatus,
                    hasMicPermission = hasMicPermission,
                    hasUsageStatsAccess = hasUsageStatsAccess,
                    isDefaultLauncher = isDefaultLauncher,
                    hasSmsPermission = hasSmsPermissionStatus,
                    hasCalendarPermission = hasCalendarPermissionStatus
                )
            )
        }
    }

    fun checkContactsPermission() {
        val hasPermission = contactsService.hasPermission()
        _uiState.update { it.copy(hasContactsPermission = hasPermission) }
        // Contacts load only when none are held yet, so repeated checks do not reload them.
        if (hasPermission && _uiState.value.allContacts.isEmpty()) {
            loadContacts()
        }
        refreshPermissionsState()
    }

    fun loadContacts() {
        viewModelScope.launch {
            val loaded = contactsService.loadContacts()
            // Loaded contacts imply the permission, so the flag is set to true alongside them.
            _uiState.update { it.copy(allContacts = loaded, hasContactsPermission = true) }
        }
    }
    fun requestContactsPermission() {
        // This does nothing when no activity instance exists. The outcome arrives through
        // onContactsPermissionResult.
        MainActivity.instance?.requestContactsPermission()
    }

    fun onContactsPermissionResult(isGranted: Boolean) {
        _uiState.update { it.copy(hasContactsPermission = isGranted) }
        if (isGranted) {
            loadContacts()
            addTerminalMessage(MessageType.SUCCESS, "✓ Contacts permission granted. Ready to search & dial.")
        } else {
            addTerminalMessage(MessageType.ERROR, "✗ Contacts permission denied.")
        }
    }

    fun requestSmsPermission() {
        MainActivity.instance?.requestSmsPermission()
    }

    fun onSmsPermissionResult(isGranted: Boolean) {
        _uiState.update { it.copy(hasSmsPermission = isGranted) }
        refreshPermissionsState()
        if (isGranted) {
            addTerminalMessage(MessageType.SUCCESS, "✓ SMS permission granted. Direct texting enabled.")
        } else {
            addTerminalMessage(MessageType.SYSTEM, "ℹ SMS permission denied (messages will compose in default SMS app).")
        }
    }

    fun requestCalendarPermission() {
        MainActivity.instance?.requestCalendarPermission()
    }

    fun onCalendarPermissionResult(isGranted: Boolean) {
        // The calendar flag lives only in permissions, so it is re-read here rather than set from
        // isGranted.
        refreshPermissionsState()
        if (isGranted) {
            refreshCalendarEvents()
            addTerminalMessage(MessageType.SUCCESS, "✓ Calendar permission granted. Next upcoming event active.")
        } else {
            addTerminalMessage(MessageType.SYSTEM, "ℹ Calendar permission denied.")
        }
    }

    fun dialContact(contact: ContactInfo) {
        addTerminalMessage(MessageType.COMMAND, "call: ${contact.name} (${contact.phoneNumber})")
        contactsService.dialPhoneNumber(contact.phoneNumber)
        clearPromptOrOverlays()
    }

    fun dialNumber(number: String) {
        addTerminalMessage(MessageType.COMMAND, "dial: $number")
        contactsService.dialPhoneNumber(number)
        clearPromptOrOverlays()
    }

    fun populateSmsPrompt(contactName: String) {
        // The trailing space leaves the prompt ready for the message text after the name.
        val smsText = "sms $contactName "
        _uiState.update { it.copy(showSmsComposeOverlay = true, textInput = smsText) }
        // The prompt handler runs as if the text had been typed, so derived prompt state follows
        // it.
        onPromptChange(smsText)
    }

    fun sendSms(phoneNumber: String, message: String, recipientName: String = phoneNumber) {
        val targetNumber = phoneNumber.trim()
        val body = message.trim()
        // A blank number stops here, before any message is logged or overlays are cleared.
        if (targetNumber.isBlank()) {
            addTerminalMessage(MessageType.ERROR, "Cannot send SMS: No phone number specified.")
            return
        }
        // An empty body opens the SMS app for the number instead of sending anything.
        if (body.isBlank()) {
            contactsService.openSmsApp(targetNumber, "")
            addTerminalMessage(MessageType.COMMAND, "sms: $recipientName ($targetNumber)")
            clearPromptOrOverlays()
            return
        }
        addTerminalMessage(MessageType.COMMAND, "sms: $recipientName -> \"$body\"")
        val success = contactsService.sendSms(targetNumber, body)
        if (success) {
            // Success without the SMS permission is reported as opening the Messages app, not as
            // sent.
            if (contactsService.hasSmsPermission()) {
                addTerminalMessage(MessageType.SUCCESS, "✓ Sent SMS to $recipientName ($targetNumber): \"$body\"")
            } else {
                addTerminalMessage(MessageType.SYSTEM, "Opened SMS in Messages app.")
            }
        } else {
            addTerminalMessage(MessageType.ERROR, "Failed to send SMS to $recipientName ($targetNumber).")
        }
        // Overlays are cleared whether sending succeeded or failed.
        clearPromptOrOverlays()
    }

    fun openSmsApp(phoneNumber: String, message: String = "") {
        contactsService.openSmsApp(phoneNumber, message)
        clearPromptOrOverlays()
    }

    fun callContact(target: String) {
        val query = target.trim()
        if (query.isBlank()) {
            // A bare "call" dials the top autocomplete match, or else the first contact overall.
            val topMatch = _uiState.value.matchingAutocompleteContacts.firstOrNull() ?: _uiState.value.allContacts.firstOrNull()
            if (topMatch != null) {
                dialContact(topMatch)
            } else {
                addTerminalMessage(MessageType.SYSTEM, "Usage: call <contact name>")
            }
            return
        }

        // Only the top match is dialed, so one result is enough.
        val matches = contactsService.searchContacts(query, _uiState.value.allContacts, limit = 1)
        val topContact = matches.firstOrNull()
        if (topContact != null) {
            dialContact(topContact)
        } else if (!contactsService.hasPermission()) {
            addTerminalMessage(MessageType.SYSTEM, "Contacts permission required to search by name. Requesting...")
            requestContactsPermission()
        } else {
            addTerminalMessage(MessageType.ERROR, "Contact \"$query\" not found.")
        }
    }

}
