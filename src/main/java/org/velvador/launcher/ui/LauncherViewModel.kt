/*
 * Acts as the single state holder for a keyboard-driven Android home-screen launcher. Every method
 * replaces one MutableStateFlow of LauncherUiState through update and copy, and the UI reads it
 * through uiState. The constructor builds the service objects, and init starts long-lived
 * collectors and polling loops in viewModelScope that write stats, weather, surf, alarm and
 * calendar data into that state. Typed text goes first through onPromptChange, which fills
 * autocomplete lists on each keystroke, and then through onPromptSubmit, which either acts on the
 * highlighted search item or dispatches the PromptParser result to a command method. Arrow and
 * launch keys reach the carousel and launcher views through MutableSharedFlow command streams.
 * Settings changes are saved through SettingsRepository and then mirrored into the state, and most
 * actions report through addTerminalMessage, which keeps only the newest 50 log lines.
 */
package org.velvador.launcher.ui

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.velvador.launcher.model.ClockSubWidget
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.SettingsRepository
import org.velvador.launcher.service.AlarmService
import org.velvador.launcher.service.AppDiscoveryService
import org.velvador.launcher.service.CalendarEventService
import org.velvador.launcher.service.ContactsService
import org.velvador.launcher.service.MediaPlaybackService
import org.velvador.launcher.service.NewsFeedService
import org.velvador.launcher.service.NotificationHubService
import org.velvador.launcher.service.SurfService
import org.velvador.launcher.service.SystemMonitorService
import org.velvador.launcher.service.WallpaperApiService
import org.velvador.launcher.service.WallpaperService
import org.velvador.launcher.service.WeatherService
import org.velvador.launcher.agent.AgentEngine
import org.velvador.launcher.theme.PalettyThemeRepository
import org.velvador.launcher.theme.ThemeConfigManager
import org.velvador.launcher.model.AppInfo
import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.velvador.launcher.MainActivity
import org.velvador.launcher.model.ContactInfo
import org.velvador.launcher.model.LauncherPermissionsState
import org.velvador.launcher.model.NewsFeed
import org.velvador.launcher.model.NotificationItem
import androidx.compose.ui.graphics.toArgb
import org.velvador.launcher.model.UserSettings
import org.velvador.launcher.model.SmsDraft
import org.velvador.launcher.service.FuzzySearchEngine
import org.velvador.launcher.agent.ParsedPrompt
import org.velvador.launcher.agent.PromptParser
import org.velvador.launcher.model.CarouselStyle
import org.velvador.launcher.model.ClockStyle
import org.velvador.launcher.model.RolodexScrollMode
import org.velvador.launcher.model.SearchItem
import org.velvador.launcher.model.WallpaperScaleMode
import org.velvador.launcher.theme.Velvador100ThemesRepository
import org.velvador.launcher.theme.VelvadorThemes
import org.velvador.launcher.model.AiChatMessage
import org.velvador.launcher.model.ChatSender
import org.velvador.launcher.service.AiUsageTracker
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import org.velvador.launcher.model.AiModelProvider
import android.provider.MediaStore
import org.velvador.launcher.model.CuratedTechFeeds
import org.velvador.launcher.model.NewsArticle
import android.net.Uri
import org.json.JSONObject
import org.velvador.launcher.theme.VelvadorThemeDefinition
import java.util.Locale
import kotlin.math.round
import android.os.SystemClock
import org.velvador.launcher.model.TerminalMessage

/**
 * Extends AndroidViewModel, so it holds the Application context. That context starts intents with
 * FLAG_ACTIVITY_NEW_TASK and shows toasts. Work that needs an Activity goes through the static
 * MainActivity.instance, which is nullable; when it is null, those calls do nothing.
 */
class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The last toast shown by showToast. It is kept so the next call can cancel it, which makes a
     * new toast replace the old one instead of waiting behind it. showWorkspacePopup also cancels
     * it and clears this reference.
     */
    private var activeToast: Toast? = null
    /**
     * The SystemClock.uptimeMillis value of the last workspace cycle that cycleWorkspace accepted.
     * A call that arrives less than 200 ms later is ignored, so a held or bouncing key moves at
     * most one workspace per 200 ms.
     */
    private var lastWorkspaceCycleTime = 0L
    /**
     * The pending coroutine that clears workspacePopupMessage after 1200 ms. It is cancelled
     * before a new popup is shown and when the popup is dismissed, so an older timer cannot clear
     * a newer message early.
     */
    private var workspacePopupJob: Job? = null

    // Services
    private val settingsRepository = SettingsRepository(application)
    private val appDiscoveryService = AppDiscoveryService(application)
    private val contactsService = ContactsService(application)
    /**
     * The services declared as public val can also be read by code outside this class. The private
     * ones are reached only through this ViewModel's methods.
     */
    val systemMonitorService = SystemMonitorService(application)
    val wallpaperService = WallpaperService(application)
    val weatherService = WeatherService(application)
    /**
     * SurfService receives this same WeatherService instance rather than building its own.
     */
    val surfService = SurfService(application, weatherService)
    private val newsFeedService = NewsFeedService()
    val mediaPlaybackService = MediaPlaybackService(application)
    val notificationHubService = NotificationHubService(application)
    private val alarmService = AlarmService(application)
    private val calendarEventService = CalendarEventService(application)
    private val themeConfigManager = ThemeConfigManager(application)
    private val palettyRepo = PalettyThemeRepository(application)
    /**
     * Both providers are lambdas, so the service reads the endpoint and token from the current
     * state each time it invokes them rather than from values captured at construction. A change
     * saved by updateWallpaperApiSettings therefore applies without rebuilding the service.
     */
    private val wallpaperApiService = WallpaperApiService(
        endpointProvider = { _uiState.value.userSettings.wallpaperApiEndpoint },
        tokenProvider = { _uiState.value.userSettings.wallpaperApiToken }
    )
    /**
     * AgentEngine starts with its own freshly loaded copy of the settings. Only
     * previewUserSettings and updateUserSettings assign agentEngine.settings again; the narrower
     * setters in this class change _uiState and the repository but not this copy. weatherProvider
     * and surfProvider read the latest weather and surf values from state on every call.
     */
    private val agentEngine = AgentEngine(
        context = application,
        settings = settingsRepository.loadSettings(),
        weatherService = weatherService,
        weatherProvider = { _uiState.value.weatherInfo },
        surfProvider = { _uiState.value.surfInfo }
    )
    val aiUsageTracker = agentEngine.aiUsageTracker

    /**
     * These command streams have no replay. When no collector is active, an emit completes and the
     * value is dropped. The extra buffer of 16 lets a burst of key presses queue while a collector
     * is busy. launchCenteredCarouselApp and launchHighlightedNotification check subscriptionCount
     * on carouselCommands to learn whether a carousel view is listening.
     */
    val carouselCommands = kotlinx.coroutines.flow.MutableSharedFlow<CarouselNavCommand>(extraBufferCapacity = 16)
    /**
     * Carries signed step counts, for example -1 or +1, from navigateAppLauncher to whichever
     * launcher view collects it.
     */
    val appLauncherNavCommands = kotlinx.coroutines.flow.MutableSharedFlow<Int>(extraBufferCapacity = 16)
    private val rofiNavCommands = kotlinx.coroutines.flow.MutableSharedFlow<Int>(extraBufferCapacity = 16)
    private val appDrawerNavCommands = kotlinx.coroutines.flow.MutableSharedFlow<Int>(extraBufferCapacity = 16)

    /**
     * Internal visibility lets other code in this module read and write the state directly;
     * everything in this class replaces it through update with copy. The initial state uses the
     * saved settings, shows the first-run setup while isFirstRunDone is false, and fills
     * customNewsFeeds by parsing the saved custom-feed JSON.
     */
    internal val _uiState = MutableStateFlow(
        LauncherUiState(
            userSettings = settingsRepository.loadSettings(),
            showFirstRunSetup = !settingsRepository.loadSettings().isFirstRunDone,
            customNewsFeeds = parseSavedCustomFeeds(settingsRepository.loadSettings().customNewsFeedsJson)
        )
    )
    /**
     * The read-only view handed to UI code; all writes go through _uiState.
     */
    val uiState = _uiState.asStateFlow()

    /**
     * Words that extractKeywords removes from article titles, so likes and dislikes record topic
     * words rather than filler.
     */
    private val NEWS_STOP_WORDS = setOf(
        "the", "and", "for", "with", "that", "this", "from", "about", "into", "over", "after", "more", "some",
        "what", "when", "where", "which", "will", "would", "could", "should", "have", "been", "here", "there",
        "then", "them", "these", "those", "just", "like"
    )

    init {
        // Apply the dark gradient wallpaper once on first launch when no theme has been saved yet
        val prefs = application.getSharedPreferences("velvador_prefs", android.content.Context.MODE_PRIVATE)
        // If "selected_theme_id" is absent from velvador_prefs, no theme has been saved yet; this
        // is how the code detects a first launch here.
        val isFirstLaunchWithoutSavedTheme = !prefs.contains("selected_theme_id")
        // The done flag is written inside the coroutine, and only after setDarkGradientWallpaper
        // returns. If the process dies before that point, the wallpaper step runs again on the
        // next launch. The same edit also sets a second flag.
        if (isFirstLaunchWithoutSavedTheme && !prefs.getBoolean("nes_default_wallpaper_applied_v155", false)) {
            viewModelScope.launch {
                wallpaperService.setDarkGradientWallpaper()
                prefs.edit().putBoolean("nes_default_wallpaper_applied_v155", true).putBoolean("solid_default_wallpaper_applied_v1435", true).apply()
            }
        }

        // Hide the system status bar by default once; later launches keep whatever the user chose
        val userPrefs = application.getSharedPreferences("velvador_user_settings", android.content.Context.MODE_PRIVATE)
        // This block runs once, gated by its own flag in velvador_user_settings. _uiState was
        // already built from loadSettings before this point, so the hidden-status-bar value is
        // also copied into the in-memory settings; otherwise the state would keep the value loaded
        // before the write.
        if (!userPrefs.getBoolean("status_bar_hidden_default_v1438", false)) {
            userPrefs.edit().putBoolean("hide_system_status_bar", true).putBoolean("status_bar_hidden_default_v1438", true).apply()
            val updatedSettings = _uiState.value.userSettings.copy(hideSystemStatusBar = true)
            _uiState.update { it.copy(userSettings = updatedSettings) }
        }

        viewModelScope.launch {
            // Each collect suspends for the life of viewModelScope, so every flow needs its own
            // launch. A second collect placed in the same coroutine would never be reached.
            themeConfigManager.currentTheme.collect(ThemeCollector(this@LauncherViewModel))
        }
        // Custom themes are read once, synchronously, here. savePreviewingTheme and
        // deleteCustomTheme reload the list after they change it.
        _uiState.update { it.copy(savedCustomThemes = themeConfigManager.loadSavedCustomThemes()) }

        viewModelScope.launch {
            mediaPlaybackService.mediaInfo.collect(MediaTrackCollector(this@LauncherViewModel))
        }

        viewModelScope.launch {
            // Creates a mutable Int box starting at -1 inside the coroutine and hands it to
            // NotificationGroupsCollector, so a value can persist across emissions of the
            // grouped-notification flow.
            val lastGroupCount = kotlin.jvm.internal.Ref.IntRef().apply { element = -1 }
            notificationHubService.groupedNotifications.collect(NotificationGroupsCollector(lastGroupCount, this@LauncherViewModel))
        }
        viewModelScope.launch {
            notificationHubService.notificationArrivalTrigger.collect(PulseTriggerCollector(this@LauncherViewModel))
        }
        viewModelScope.launch {
            notificationHubService.hasPermission.collect(NotificationPermissionCollector(this@LauncherViewModel))
        }
        viewModelScope.launch {
            notificationHubService.isDemoMode.collect(NotificationDemoModeCollector(this@LauncherViewModel))
        }

        // Poll system stats every 2 seconds
        viewModelScope.launch {
            // The loop runs until viewModelScope is cancelled, which stops it at delay. Each pass
            // reads system stats and AI usage stats, asks the media service to refresh its
            // sessions, and then writes both stats in a single update, so the UI sees them change
            // together.
            while (true) {
                val stats = systemMonitorService.getLiveStats()
                val aiStats = aiUsageTracker.getStats()
                mediaPlaybackService.refreshMediaSessions()
                _uiState.update { it.copy(systemStats = stats, aiUsageStats = aiStats) }
                delay(2000)
            }
        }

        // Fetch weather every 30 minutes (1,800,000 ms)
        viewModelScope.launch {
            // Settings are read fresh on each pass. Turning showWeather on therefore takes effect
            // at the next pass, up to 30 minutes later, unless refreshWeather is called directly.
            // The delay runs whether or not a fetch happened.
            while (true) {
                val settings = _uiState.value.userSettings
                if (settings.showWeather) {
                    val weather = weatherService.fetchWeather(settings.weatherCity, settings.useFahrenheit)
                    _uiState.update { it.copy(weatherInfo = weather) }
                }
                delay(30 * 60 * 1000)
            }
        }

        // Fetch surf data every 30 minutes (1,800,000 ms)
        viewModelScope.launch {
            while (true) {
                val settings = _uiState.value.userSettings
                if (settings.showSurfReport) {
                    val surf = surfService.fetchSurfReport(settings.surfSpotOverride)
                    // A null result from fetchSurfReport keeps the previous surfInfo instead of
                    // clearing it. setClockSubWidget and toggleSurfReport switch showSurfReport,
                    // so this loop fetches only while surf is the chosen widget or has been turned
                    // on by toggle.
                    _uiState.update { it.copy(surfInfo = surf ?: it.surfInfo) }
                }
                delay(30 * 60 * 1000)
            }
        }

        // Poll active alarms every minute, refresh calendar events every 5 minutes
        viewModelScope.launch {
            while (true) {
                // refreshAlarms and refreshCalendarEvents are plain functions, not suspend
                // functions. Inside these loops they run on viewModelScope's main dispatcher, and
                // the delays set the polling rate: one minute for alarms, five minutes for
                // calendar events.
                refreshAlarms()
                kotlinx.coroutines.delay(60000)
            }
        }
        viewModelScope.launch {
            while (true) {
                refreshCalendarEvents()
                kotlinx.coroutines.delay(300000)
            }
        }

        // System startup terminal message
        addTerminalMessage(
            MessageType.SYSTEM,
            "System initialized on Titan 2 Elite. Super key: [${_uiState.value.userSettings.superKey.label}]. Long-press Super for App Launcher."
        )

        // Initial load
        refreshApps()
        // refreshApps only launches a coroutine and returns, so the app lists arrive later while
        // the calls below run at once. If contacts permission is already granted and the list is
        // empty, checkContactsPermission loads contacts; it also refreshes the permission summary.
        checkContactsPermission()
        refreshPermissionsState()
        refreshAlarms()
        refreshCalendarEvents()

        // Load the selected news feed if the clock sub-widget is News
        if (_uiState.value.userSettings.clockSubWidget == ClockSubWidget.NEWS) {
            // At startup, only the News clock sub-widget triggers a news load. Workspace 5 loads
            // its articles on first visit through switchWorkspace.
            loadNewsArticles(_uiState.value.userSettings.selectedNewsFeedUrl, false)
        }
    }


    // On workspace 4 (notifications) the arrows move through notifications instead of the carousel.
    fun scrollCarouselLeft() {
        if (_uiState.value.activeWorkspace == 4) {
            navigateNotificationItem(-1)
            return
        }
        // emit is a suspend function, so it runs in a launched coroutine. If no carousel is
        // collecting, the PREV command is lost.
        viewModelScope.launch {
            carouselCommands.emit(CarouselNavCommand.PREV)
        }
    }

    fun scrollCarouselRight() {
        if (_uiState.value.activeWorkspace == 4) {
            navigateNotificationItem(1)
            return
        }
        viewModelScope.launch {
            carouselCommands.emit(CarouselNavCommand.NEXT)
        }
    }

    /**
     * On workspace 4 the vertical keys move between notification groups. The horizontal keys in
     * scrollCarouselLeft and scrollCarouselRight move between items inside the highlighted group.
     */
    fun scrollCarouselUp() {
        if (_uiState.value.activeWorkspace == 4) {
            navigateNotificationGroup(-1)
            return
        }
        viewModelScope.launch {
            carouselCommands.emit(CarouselNavCommand.UP)
        }
    }

    fun scrollCarouselDown() {
        if (_uiState.value.activeWorkspace == 4) {
            navigateNotificationGroup(1)
            return
        }
        viewModelScope.launch {
            carouselCommands.emit(CarouselNavCommand.DOWN)
        }
    }

    /**
     * One delta is emitted to all three launcher-style streams in turn inside a single coroutine,
     * so whichever launcher view is collecting receives it. navigateRofi and navigateAppDrawer
     * forward here, so all three entry points behave the same.
     */
    fun navigateAppLauncher(delta: Int) {
        viewModelScope.launch {
            appLauncherNavCommands.emit(delta)
            // Route the same command to the rofi and app drawer pickers.
            rofiNavCommands.emit(delta)
            appDrawerNavCommands.emit(delta)
        }
    }

    fun navigateRofi(delta: Int) {
        navigateAppLauncher(delta)
    }

    fun navigateAppDrawer(delta: Int) {
        navigateAppLauncher(delta)
    }

    fun navigateSearchList(delta: Int) {
        // searchItems is read before the update to find the upper bound. An empty list returns
        // early because coerceIn(0, -1) would throw.
        val itemCount = _uiState.value.searchItems.size
        if (itemCount == 0) return
        _uiState.update {
            // Clamps rather than wraps. Example: with 3 items at index 2, delta +1 gives 3, which
            // is coerced back to 2; delta -5 from index 1 gives -4, which is coerced to 0.
            val newIndex = (it.selectedSearchIndex + delta).coerceIn(0, itemCount - 1)
            it.copy(selectedSearchIndex = newIndex)
        }
    }

    fun setCenteredCarouselApp(app: AppInfo) {
        _uiState.update { it.copy(centeredCarouselApp = app) }
    }

    fun launchCenteredCarouselApp() {
        if (_uiState.value.activeWorkspace == 4) {
            launchHighlightedNotification()
            return
        }
        // If a carousel is collecting commands, let it launch its centered item.
        // Otherwise the ViewModel launches directly (first article on workspace 5, else the centered or first app).
        if (carouselCommands.subscriptionCount.value > 0) {
            viewModelScope.launch { carouselCommands.emit(CarouselNavCommand.LAUNCH_CENTERED) }
        } else if (_uiState.value.activeWorkspace == 5) {
            _uiState.value.newsArticles.firstOrNull()?.let { openNewsArticle(it) }
        } else {
            // The carousel sets centeredCarouselApp through setCenteredCarouselApp, and it is
            // reset to the first app whenever the workspace list is recomputed. When both it and
            // the list are empty, nothing launches.
            val app = _uiState.value.centeredCarouselApp ?: _uiState.value.currentWorkspaceApps.firstOrNull()
            app?.let { launchApp(it) }
        }
    }

    fun navigateNotificationGroup(delta: Int) {
        val groups = _uiState.value.notificationGroups
        if (groups.isEmpty()) return
        // Example: with 4 groups and group index 3, delta +1 stays at 3. Changing groups resets
        // the item index to 0, so it cannot point past the end of a shorter group.
        val newIndex = (_uiState.value.highlightedNotificationGroupIndex + delta)
            .coerceIn(0, groups.size - 1)
        _uiState.update { it.copy(highlightedNotificationGroupIndex = newIndex, highlightedNotificationIndex = 0) }
    }

    fun navigateNotificationItem(delta: Int) {
        val groups = _uiState.value.notificationGroups
        if (groups.isEmpty()) return
        // getOrNull guards against a stored group index left over after the grouped list shrank;
        // in that case the call does nothing.
        val group = groups.getOrNull(_uiState.value.highlightedNotificationGroupIndex) ?: return
        val itemCount = group.notifications.size
        if (itemCount == 0) return
        // The bound is the highlighted group's own size. Example: in a group of 2 items at index
        // 1, delta +1 stays at 1.
        val newIndex = (_uiState.value.highlightedNotificationIndex + delta).coerceIn(0, itemCount - 1)
        _uiState.update { it.copy(highlightedNotificationIndex = newIndex) }
    }

    /**
     * Two things can happen here. If something collects carousel commands, it receives
     * LAUNCH_CENTERED. Separately, the highlighted notification is opened directly. An
     * out-of-range group or item index falls back to the first group or first item. Nothing opens
     * when there are no groups or the chosen group has no items.
     */
    fun launchHighlightedNotification() {
        // Only signal the carousel when something is collecting its commands.
        if (carouselCommands.subscriptionCount.value > 0) {
            viewModelScope.launch { carouselCommands.emit(CarouselNavCommand.LAUNCH_CENTERED) }
        }
        val groups = _uiState.value.notificationGroups
        val appGroup = groups.getOrNull(_uiState.value.highlightedNotificationGroupIndex)
            ?: groups.firstOrNull() ?: return
        val item = appGroup.notifications.getOrNull(_uiState.value.highlightedNotificationIndex)
            ?: appGroup.notifications.firstOrNull() ?: return
        openNotification(item)
    }

    /**
     * Uses the same out-of-range fallback as launchHighlightedNotification. A stale index
     * therefore dismisses the first notification of the first group rather than nothing.
     */
    fun dismissHighlightedNotification() {
        val groups = _uiState.value.notificationGroups
        if (groups.isEmpty()) return
        val appGroup = groups.getOrNull(_uiState.value.highlightedNotificationGroupIndex)
            ?: groups.firstOrNull() ?: return
        val item = appGroup.notifications.getOrNull(_uiState.value.highlightedNotificationIndex)
            ?: appGroup.notifications.firstOrNull() ?: return
        dismissNotification(item.key)
    }

    /**
     * Out-of-range indices are ignored. The item index goes back to 0 for the newly highlighted
     * group.
     */
    fun setHighlightedNotificationGroup(index: Int) {
        val groups = _uiState.value.notificationGroups
        if (index in groups.indices) {
            _uiState.update { it.copy(highlightedNotificationGroupIndex = index, highlightedNotificationIndex = 0) }
        }
    }

    /**
     * Stores the index without a bounds check. Readers either clamp it, as
     * navigateNotificationItem does, or fall back to the first item, as
     * launchHighlightedNotification and dismissHighlightedNotification do.
     */
    fun setHighlightedNotificationIndex(index: Int) {
        _uiState.update { it.copy(highlightedNotificationIndex = index) }
    }

    /**
     * These notification actions pass straight to NotificationHubService, and none of them writes
     * _uiState directly.
     */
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

    /**
     * If the settings screen cannot be started, the error only goes to the stack trace; nothing is
     * shown to the user.
     */
    fun openNotificationListenerSettings() {
        try {
            val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            getApplication<Application>().startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * A malformed entry or document stops the loop, and the method returns the feeds parsed up to
     * that point. Missing fields fall back to the optString defaults, and every result is flagged
     * isCustom. addCustomNewsFeed writes back the same four keys.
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
        // Each check is read fresh. The contacts and SMS results go both into the older top-level
        // flags and into LauncherPermissionsState, so readers of either see the same values.
        val hasContactsPermissionStatus = contactsService.hasPermission()
        val hasSmsPermissionStatus = contactsService.hasSmsPermission()
        val hasCalendarPermissionStatus = calendarEventService.hasPermission()

        val hasMicPermission = ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        // Usage access is granted through AppOps rather than as a runtime permission, so it is
        // read with checkOpNoThrow. Only MODE_ALLOWED counts. A missing AppOpsManager gives null,
        // which compares as not allowed.
        val appOpsManager = ctx.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
        val usageStatsMode = appOpsManager?.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            ctx.packageName
        )
        val hasUsageStatsAccess = usageStatsMode == AppOpsManager.MODE_ALLOWED

        // The launcher counts as default only when the system resolves the HOME intent to an
        // activity in this package. When a chooser is the resolution instead, its package differs
        // and the result is false.
        val homeIntent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }
        val resolveInfo = ctx.packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
        val isDefaultLauncher = resolveInfo?.activityInfo?.packageName == ctx.packageName

        _uiState.update {
            it.copy(
                hasContactsPermission = hasContactsPermissionStatus,
                hasSmsPermission = hasSmsPermissionStatus,
                permissionsState = LauncherPermissionsState(
                    hasContactsPermission = hasContactsPermissionStatus,
                    hasRecordAudioPermission = hasMicPermission,
                    hasUsageStatsPermission = hasUsageStatsAccess,
                    isDefaultHome = isDefaultLauncher,
                    hasSendSmsPermission = hasSmsPermissionStatus,
                    hasCalendarPermission = hasCalendarPermissionStatus
                )
            )
        }
    }

    fun checkContactsPermission() {
        val hasPermission = contactsService.hasPermission()
        _uiState.update { it.copy(hasContactsPermission = hasPermission) }
        // Contacts are loaded only while the list is still empty, so repeated checks do not reload
        // them. refreshPermissionsState runs afterwards in either case.
        if (hasPermission && _uiState.value.allContacts.isEmpty()) {
            loadContacts()
        }
        refreshPermissionsState()
    }

    fun loadContacts() {
        viewModelScope.launch {
            // The loaded list replaces allContacts, and the contacts flag is set to true in the
            // same update.
            val loaded = contactsService.loadContacts()
            _uiState.update { it.copy(allContacts = loaded, hasContactsPermission = true) }
        }
    }
    fun requestContactsPermission() {
        // This only starts the request; the answer arrives later through
        // onContactsPermissionResult. Without an activity instance, nothing happens.
        MainActivity.instance?.requestContactsPermission()
    }

    fun onContactsPermissionResult(isGranted: Boolean) {
        // The flag is set straight from the dialog result. Contacts load only when permission is
        // granted, and the terminal reports either outcome.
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
        // The combined permission state is refreshed as well, so permissionsState matches the new
        // flag.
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
        // Calendar has no separate top-level flag, so refreshPermissionsState alone updates it.
        // When permission is granted, the next event is read at once instead of waiting up to five
        // minutes for the polling loop.
        refreshPermissionsState()
        if (isGranted) {
            refreshCalendarEvents()
            addTerminalMessage(MessageType.SUCCESS, "✓ Calendar permission granted. Next upcoming event active.")
        } else {
            addTerminalMessage(MessageType.SYSTEM, "ℹ Calendar permission denied.")
        }
    }

    /**
     * Logs the action, dials, and then closes the prompt and every overlay through
     * clearPromptOrOverlays.
     */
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
        // The trailing space leaves the text ready for the message body. Setting promptText in
        // state alone would not recompute suggestions, so onPromptChange runs on the same text to
        // rebuild the SMS candidates and draft.
        val smsText = "sms $contactName "
        _uiState.update { it.copy(isSmsMode = true, promptText = smsText) }
        onPromptChange(smsText)
    }

    fun sendSms(phoneNumber: String, message: String, recipientName: String = phoneNumber) {
        val targetNumber = phoneNumber.trim()
        val body = message.trim()
        // A number is required. A blank number logs an error and returns before any SMS action or
        // overlay change.
        if (targetNumber.isBlank()) {
            addTerminalMessage(MessageType.ERROR, "Cannot send SMS: No phone number specified.")
            return
        }
        // With a blank body, no message is sent. The SMS app is opened for the number instead, and
        // the prompt is cleared.
        if (body.isBlank()) {
            contactsService.openSmsApp(targetNumber, "")
            addTerminalMessage(MessageType.COMMAND, "sms: $recipientName ($targetNumber)")
            clearPromptOrOverlays()
            return
        }
        addTerminalMessage(MessageType.COMMAND, "sms: $recipientName -> \"$body\"")
        // The reported wording depends on permission. If sendSms returns true while
        // hasSmsPermission is false, the result is reported as the message having opened in the
        // messaging app. Example: with permission and success, the "Sent SMS" line is logged;
        // without permission, "Opened SMS in Messages app." is logged.
        val success = contactsService.sendSms(targetNumber, body)
        if (success) {
            if (contactsService.hasSmsPermission()) {
                addTerminalMessage(MessageType.SUCCESS, "✓ Sent SMS to $recipientName ($targetNumber): \"$body\"")
            } else {
                addTerminalMessage(MessageType.SYSTEM, "Opened SMS in Messages app.")
            }
        } else {
            addTerminalMessage(MessageType.ERROR, "Failed to send SMS to $recipientName ($targetNumber).")
        }
        clearPromptOrOverlays()
    }

    fun openSmsApp(phoneNumber: String, message: String = "") {
        contactsService.openSmsApp(phoneNumber, message)
        clearPromptOrOverlays()
    }

    fun callContact(target: String) {
        val query = target.trim()
        if (query.isBlank()) {
            // A bare call command dials the top autocomplete contact, falling back to the first
            // entry in allContacts. The usage line is printed only when both lists are empty.
            val topMatch = _uiState.value.matchingAutocompleteContacts.firstOrNull() ?: _uiState.value.allContacts.firstOrNull()
            if (topMatch != null) {
                dialContact(topMatch)
            } else {
                addTerminalMessage(MessageType.SYSTEM, "Usage: call <contact name>")
            }
            return
        }

        // Only the single best match is dialed. On a miss, the method requests permission if
        // contacts cannot be read; otherwise it reports the name as not found.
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

    /**
     * Dial the given phone number directly.
     * Prints the usage line when the number is blank.
     */
    fun dialNumberCommand(phoneNumber: String) {
        val trimmed = phoneNumber.trim()
        if (trimmed.isBlank()) {
            addTerminalMessage(MessageType.SYSTEM, "Usage: dial <phone number>")
            return
        }
        dialNumber(trimmed)
    }

    /**
     * If target looks like a phone number, dial it. Otherwise, try to find
     * a contact whose name matches and dial the first result.
     */
    fun dialContactOrNumber(target: String) {
        val trimmed = target.trim()
        // Phone-number detection comes first, so text that isPhoneNumber accepts is dialed as
        // typed, without any contact search.
        if (contactsService.isPhoneNumber(trimmed)) {
            dialNumber(trimmed)
        } else {
            val match = contactsService.searchContacts(trimmed, _uiState.value.allContacts, 1).firstOrNull()
            if (match != null) {
                dialContact(match)
            } else {
                if (!contactsService.hasPermission()) {
                    addTerminalMessage(
                        MessageType.SYSTEM,
                        "Contacts permission required to search by name. Requesting..."
                    )
                    requestContactsPermission()
                } else {
                    addTerminalMessage(MessageType.ERROR, "Contact \"$trimmed\" not found.")
                }
            }
        }
    }

	/**
	 * Discovery runs inside a coroutine. The steps below share the discovered list: they apply
	 * first-boot defaults, repair saved settings against installed packages, and finally publish
	 * every app list in one state update.
	 */
	fun refreshApps() {
		viewModelScope.launch {
			try {
				val oldSettings = _uiState.value.userSettings
				// The theme's primary color is passed to discovery as an ARGB int, together with
				// the shortcut map and icon pack. These three values are inputs to the returned
				// AppInfo objects, so changing any of them needs another refreshApps call.
				val currentPrimary = _uiState.value.currentTheme.colors.primary.toArgb()
				val discoveredApps = appDiscoveryService.loadInstalledApps(
					oldSettings.customAppShortcuts,
					oldSettings.selectedIconPack,
					currentPrimary
				)
				
				// --- First-boot setup: Default pinned apps (Dock) ---
				if (!settingsRepository.hasInitializedPinnedPackages()) {
					// A candidate is any app whose own workspace is 1 or whose lowercased label
					// contains one of the listed words. Only the first 6 candidates, in discovery
					// order, are pinned.
					val matchingForDock = discoveredApps.filter { app ->
						val label = app.label.lowercase()
						app.workspace == 1 ||
								label.contains("phone") || label.contains("dialer") ||
								label.contains("browser") || label.contains("chrome") ||
								label.contains("firefox") || label.contains("camera") ||
								label.contains("message") || label.contains("signal") ||
								label.contains("chat")
					}
					val defaultPinned = matchingForDock.take(6).map { it.packageName }.toSet()
					// The defaults are written only when at least one app matched.
					if (defaultPinned.isNotEmpty()) {
						settingsRepository.initializeDefaultPinnedPackages(defaultPinned)
					}
				}
				
				// --- First-boot setup: Default app shortcuts ---
				if (!settingsRepository.hasInitializedShortcuts()) {
					val candidateShortcuts = mutableMapOf<String, String>()
					val assignedLetters = mutableSetOf<String>()
					
					// A letter goes only to the first app matching its predicate, and only if that
					// app has no letter yet. If the first match already holds an earlier letter,
					// this letter is skipped rather than passed on to the next match. The calls
					// run in the order B, M, C, P, S, G, K, so earlier letters win conflicts.
					fun assignLetterToMatch(letter: String, predicate: (AppInfo) -> Boolean) {
						if (letter in assignedLetters) return
						val matchedApp = discoveredApps.firstOrNull(predicate)
						if (matchedApp != null && !candidateShortcuts.containsKey(matchedApp.packageName)) {
							candidateShortcuts[matchedApp.packageName] = letter
							assignedLetters.add(letter)
						}
					}
					
					// Example of the ordering: if the first app matching B also has "message" in
					// its label and is the first match for M, that app keeps B and M is left
					// unassigned.
					assignLetterToMatch("B") { app ->
						val label = app.label.lowercase()
						val pkg = app.packageName.lowercase()
						pkg.contains("chrome") || pkg.contains("firefox") || label.contains("browser")
					}
					assignLetterToMatch("M") { app ->
						val label = app.label.lowercase()
						val pkg = app.packageName.lowercase()
						pkg.contains("signal") || pkg.contains("telegram") || pkg.contains("whatsapp") || label.contains("message")
					}
					assignLetterToMatch("C") { app ->
						app.packageName.lowercase().contains("camera") || app.label.lowercase().contains("camera")
					}
					assignLetterToMatch("P") { app ->
						val pkg = app.packageName.lowercase()
						pkg.contains("dialer") || pkg.contains("phone") || app.label.lowercase().contains("phone")
					}
					assignLetterToMatch("S") { app ->
						val label = app.label.lowercase()
						val pkg = app.packageName.lowercase()
						pkg.contains("spotify") || pkg.contains("music") || label.contains("spotify")
					}
					assignLetterToMatch("G") { app ->
						app.packageName.lowercase().contains("github") || app.label.lowercase().contains("github")
					}
					assignLetterToMatch("K") { app ->
						val label = app.label.lowercase()
						val pkg = app.packageName.lowercase()
						pkg.contains("keep") || label.contains("keep") || pkg.contains("note") || label.contains("note")
					}
					
					// Only a non-empty map is saved.
					if (candidateShortcuts.isNotEmpty()) {
						settingsRepository.initializeDefaultShortcuts(candidateShortcuts)
					}
				}
				
				// --- Assign "K" to a notes app when no app holds that shortcut yet ---
				var currentSettings = settingsRepository.loadSettings()
				// This step runs on every refresh, not only the first boot. When no package holds
				// K, the first notes-like app that has no shortcut gets it. Settings are reloaded
				// after the assignment so the later steps see it.
				if (currentSettings.customAppShortcuts.entries.none { it.value.equals("K", ignoreCase = true) }) {
					val matchedApp = discoveredApps.firstOrNull { app ->
						val label = app.label.lowercase()
						val pkg = app.packageName.lowercase()
						(pkg.contains("keep") || label.contains("keep") || pkg.contains("note") || label.contains("note")) &&
								!currentSettings.customAppShortcuts.containsKey(app.packageName)
					}
					if (matchedApp != null) {
						settingsRepository.assignShortcut(matchedApp.packageName, "K")
						currentSettings = settingsRepository.loadSettings()
					}
				}
				
				// Refresh the app list with the updated user shortcuts
				var appsToPropagate = discoveredApps
				// Discovery runs a second time only when the steps above changed the shortcut map,
				// so the AppInfo list carries the new letters. The icon pack comes from the
				// reloaded settings.
				if (currentSettings.customAppShortcuts != oldSettings.customAppShortcuts) {
					appsToPropagate = appDiscoveryService.loadInstalledApps(
						currentSettings.customAppShortcuts,
						currentSettings.selectedIconPack,
						currentPrimary
					)
				}
				
				// Housekeeping: clean up missing packages
				val installedPackages = appsToPropagate.map { it.packageName }.toSet()
				// Pinned packages and shortcuts for packages that discovery no longer returns are
				// dropped. Settings are saved and reloaded only when one of the two collections
				// actually shrank.
				val validPinned = currentSettings.pinnedPackages.filter { it in installedPackages }.toSet()
				val validShortcuts = currentSettings.customAppShortcuts.filterKeys { it in installedPackages }
				
				if (validPinned.size != currentSettings.pinnedPackages.size || validShortcuts.size != currentSettings.customAppShortcuts.size) {
					settingsRepository.saveSettings(
						currentSettings.copy(
							pinnedPackages = validPinned,
							customAppShortcuts = validShortcuts
						)
					)
					currentSettings = settingsRepository.loadSettings()
				}
				
				// isPinned is set from the saved pinnedPackages for every app, overwriting
				// whatever value discovery produced.
				val appsWithPinMeta = appsToPropagate.map { app ->
					app.copy(isPinned = currentSettings.pinnedPackages.contains(app.packageName))
				}
				
				// Populate Dock apps (Pinned list, top 6 by usage, or workspace 1 apps)
				var dockApps = if (currentSettings.pinnedPackages.isNotEmpty()) {
					// Dock selection. With saved pins, the dock is the pinned apps, sorted by
					// usage when useUsageHistorySorting is on, with no limit of 6. Without pins,
					// it is the 6 most-used apps when usage sorting is on. Otherwise it is the
					// workspace-1 apps, or the first 6 apps when none declare workspace 1.
					// Example: no pins, sorting off, 20 apps and none on workspace 1 gives the
					// first 6 in discovery order.
					val pinnedAppsList = appsWithPinMeta.filter { app ->
						app.packageName in currentSettings.pinnedPackages
					}
					if (currentSettings.useUsageHistorySorting) {
						appDiscoveryService.sortAppsByUsage(pinnedAppsList)
					} else {
						pinnedAppsList
					}
				} else if (currentSettings.useUsageHistorySorting) {
					appDiscoveryService.sortAppsByUsage(appsWithPinMeta).take(6)
				} else {
					val workspaceOneApps = appsWithPinMeta.filter { it.workspace == 1 }
					if (workspaceOneApps.isNotEmpty()) {
						workspaceOneApps
					} else {
						appsWithPinMeta.take(6)
					}
				}
				
				// Filter active workspace excluded packages
				val wsId = _uiState.value.activeWorkspace
				val excluded = currentSettings.workspaceExcludedPackages[wsId] ?: emptySet()
				val filtered = resolveWorkspaceApps(wsId, appsWithPinMeta, dockApps, excluded)
				
				// filteredApps is reset to the full list, which replaces any prompt search
				// results. The centered app becomes the first app of the recomputed workspace
				// list.
				_uiState.update {
					it.copy(
						allApps = appsWithPinMeta,
						filteredApps = appsWithPinMeta,
						pinnedApps = dockApps,
						currentWorkspaceApps = filtered,
						centeredCarouselApp = filtered.firstOrNull(),
						userSettings = currentSettings
					)
				}
				
			} catch (e: Exception) {
				// Discovery and settings errors are caught so the coroutine ends quietly. The
				// message goes to the terminal log, and the previous app lists stay in state.
				e.printStackTrace()
				addTerminalMessage(MessageType.ERROR, "App discovery error: ${e.message}")
			}
		}
	}

    // Workspaces 2 and 3 pick apps by keyword, 4 and 5 show nothing, all others show the pinned apps.
    fun resolveWorkspaceApps(
        workspace: Int,
        allApps: List<AppInfo>,
        pinnedApps: List<AppInfo>,
        excludedPackages: Set<String>? = null
    ): List<AppInfo> {
        // A null argument reads the exclusions from the repository. Callers that pass an explicit
        // set, even an empty one, skip that read. The exclusions filter both the full list and the
        // pinned list.
        val manualExclusions = excludedPackages ?: settingsRepository.loadSettings().workspaceExcludedPackages[workspace] ?: emptySet()
        val availableApps = allApps.filter { it.packageName !in manualExclusions }
        val availablePinned = pinnedApps.filter { it.packageName !in manualExclusions }
        
        // Example: an app labelled "Git Client" lands on workspace 2 through "git". The workspace
        // 3 filter checks labels only and also accepts apps whose own workspace field is 4. Any
        // workspace number other than 2 through 5, including 1, returns the pinned list minus
        // exclusions.
        return when (workspace) {
            2 -> {
                availableApps.filter { app ->
                    val label = app.label.lowercase()
                    val pkg = app.packageName.lowercase()
                    label.contains("term") ||
                    label.contains("code") ||
                    label.contains("git") ||
                    label.contains("setting") ||
                    label.contains("file") ||
                    label.contains("calc") ||
                    pkg.contains("setting") ||
                    pkg.contains("document") ||
                    pkg.contains("vending") ||
                    app.workspace == 2
                }
            }
            3 -> {
                availableApps.filter { app ->
                    val label = app.label.lowercase()
                    label.contains("phone") ||
                    label.contains("call") ||
                    label.contains("contact") ||
                    label.contains("dial") ||
                    label.contains("message") ||
                    label.contains("chat") ||
                    label.contains("signal") ||
                    label.contains("telegram") ||
                    label.contains("whatsapp") ||
                    label.contains("mail") ||
                    label.contains("rocket") ||
                    label.contains("slack") ||
                    label.contains("discord") ||
                    app.workspace == 3 ||
                    app.workspace == 4
                }
            }
            4 -> {
                emptyList()
            }
            5 -> {
                emptyList()
            }
            else -> availablePinned
        }
    }

    fun onPromptChange(newText: String) {
        // Every keystroke comes through here. The text first passes through
        // DialInputHelper.translateDialCharacters, and the translated text is what gets stored and
        // examined. The checks then run in a fixed order: SMS syntax, the open AI conversation,
        // call and dial commands, and finally general search. When an earlier branch matches, it
        // returns before the later ones run.
        val input = DialInputHelper.translateDialCharacters(newText)
        
        _uiState.update { it.copy(promptText = input) }

        // SMS detection runs before the AI check, so an SMS query is handled even while the AI
        // conversation is open.
        val smsResult = contactsService.parseSmsQuery(input, _uiState.value.allContacts)
        
        if (smsResult.isSmsQuery) {
            // A draft exists only when the recipient resolved to a number or some recipient text
            // was typed; otherwise the SMS candidates are shown without a draft.
            val draft = if (smsResult.resolvedNumber != null || smsResult.recipientQuery.isNotBlank()) {
                SmsDraft(
                    recipientName = smsResult.matchedContact?.name ?: smsResult.recipientQuery,
                    phoneNumber = smsResult.resolvedNumber ?: "",
                    message = smsResult.message,
                    contact = smsResult.matchedContact
                )
            } else null

            _uiState.update { 
                it.copy(
                    matchingAutocompleteApps = emptyList(),
                    matchingAutocompleteContacts = smsResult.candidateContacts,
                    directDialNumber = null,
                    directSmsDraft = draft,
                    isSmsMode = true,
                    selectedSearchIndex = 0
                ) 
            }
            return
        } else if (_uiState.value.isSmsMode || _uiState.value.directSmsDraft != null) {
            _uiState.update { it.copy(directSmsDraft = null, isSmsMode = false, selectedSearchIndex = 0) }
        }

        val normalizedInput = input.trim()
        
        // While the AI conversation is open, only command prefixes fall through to normal handling.
        if (_uiState.value.isAiConversationOpen && !_uiState.value.isAiConversationMinimized) {
            // Only these prefixes reach the command branches below. "?" is not among them, so text
            // starting with "?" in the open conversation clears suggestions like any chat text.
            val isCommandOverlay = normalizedInput.startsWith(">") || 
                                  normalizedInput.startsWith("call ", ignoreCase = true) || 
                                  normalizedInput.startsWith("dial ", ignoreCase = true) || 
                                  normalizedInput.startsWith("sms ", ignoreCase = true) || 
                                  normalizedInput.startsWith(":") || 
                                  normalizedInput.startsWith("#") ||
                                  normalizedInput.startsWith("!")
            if (!isCommandOverlay) {
                _uiState.update { 
                    it.copy(
                        matchingAutocompleteApps = emptyList(),
                        matchingAutocompleteContacts = emptyList(),
                        directDialNumber = null,
                        selectedSearchIndex = 0
                    ) 
                }
                return
            }
        }

        // Matches "call" or ":call", either alone or followed by a space, ignoring case. A word
        // that only starts with those letters, such as "callum", has no space after "call" and
        // falls through to general search.
        val isCallCommand = normalizedInput.startsWith("call ", ignoreCase = true) || normalizedInput.startsWith(":call ", ignoreCase = true) || normalizedInput.equals("call", ignoreCase = true) || normalizedInput.equals(":call", ignoreCase = true)
        val isDialCommand = normalizedInput.startsWith("dial ", ignoreCase = true) || normalizedInput.startsWith(":dial ", ignoreCase = true) || normalizedInput.equals("dial", ignoreCase = true) || normalizedInput.equals(":dial", ignoreCase = true)

        if (isCallCommand) {
            // The colon goes with the command word, in any case, so ":Call " leaves no stray colon.
            val prefixStripped = normalizedInput
                .replaceFirst(Regex("^:?call", RegexOption.IGNORE_CASE), "")
                .trim()

            // Example: ":Call ann" strips to "ann" and shows up to 6 matching contacts, while a
            // bare "call" shows the first 6 contacts unfiltered. filteredApps is also emptied so
            // no app list appears beside the contact results.
            val contactResults = if (prefixStripped.isBlank()) {
                _uiState.value.allContacts.take(6)
            } else {
                contactsService.searchContacts(prefixStripped, _uiState.value.allContacts, 6)
            }

            _uiState.update { 
                it.copy(
                    filteredApps = emptyList(),
                    matchingAutocompleteApps = emptyList(),
                    matchingAutocompleteContacts = contactResults,
                    directDialNumber = null,
                    selectedSearchIndex = 0
                ) 
            }
            return
        }

        if (isDialCommand) {
            // The remaining text becomes directDialNumber as typed, without a phone-number check.
            // An empty remainder becomes null, so a bare "dial" offers no dial target.
            val dialQueryText = normalizedInput
                .replaceFirst(Regex("^:?dial", RegexOption.IGNORE_CASE), "")
                .trim()
                .ifBlank { null }

            _uiState.update { 
                it.copy(
                    filteredApps = emptyList(),
                    matchingAutocompleteApps = emptyList(),
                    matchingAutocompleteContacts = emptyList(),
                    directDialNumber = dialQueryText,
                    selectedSearchIndex = 0
                ) 
            }
            return
        }

        // Text starting with "?", "!", ":" or "#" gets no suggestions and is left for the parser
        // on submit. A leading ">" is stripped, so "> cam" searches for "cam".
        if (normalizedInput.isNotEmpty() && !normalizedInput.startsWith("?") && !normalizedInput.startsWith("!") && !normalizedInput.startsWith(":") && !normalizedInput.startsWith("#")) {
            val cleanInput = if (normalizedInput.startsWith(">")) {
                normalizedInput.removePrefix(">").trim()
            } else {
                normalizedInput
            }

            // directDialNumber is set only when the cleaned text parses as a phone number, so
            // typing digits without a command still offers a dial row.
            val dialQueryText = if (contactsService.isPhoneNumber(cleanInput)) cleanInput else null
            
            val query = cleanInput
            
            val searchResults = FuzzySearchEngine.search(query, _uiState.value.allApps, 6)
            
            // Fewer contacts are shown when apps match: with app results, at most 3 contacts; with
            // none, up to 5. Example: "cam" matching a camera app returns up to 6 apps and up to 3
            // contacts.
            val maxContactsToSearch = if (searchResults.isNotEmpty()) 3 else 5
            val contactResults = if (query.isNotBlank()) {
                contactsService.searchContacts(query, _uiState.value.allContacts, maxContactsToSearch)
            } else emptyList()

            _uiState.update { 
                it.copy(
                    filteredApps = searchResults, 
                    matchingAutocompleteApps = searchResults, 
                    matchingAutocompleteContacts = contactResults, 
                    directDialNumber = dialQueryText,
                    selectedSearchIndex = 0
                ) 
            }
        } else {
            // Empty or prefixed text clears the suggestion lists but leaves filteredApps as it
            // was.
            _uiState.update { 
                it.copy(
                    matchingAutocompleteApps = emptyList(), 
                    matchingAutocompleteContacts = emptyList(), 
                    directDialNumber = null,
                    selectedSearchIndex = 0
                ) 
            }
        }
    }

    // Parses the submitted prompt text and dispatches the matching terminal-style command.
    fun onPromptSubmit() {
        // An empty submit launches whatever is highlighted: the notification on workspace 4,
        // otherwise the centered carousel item.
        val currentInput = _uiState.value.promptText.trim()
        if (currentInput.isEmpty()) {
            if (_uiState.value.activeWorkspace == 4) {
                launchHighlightedNotification()
            } else {
                launchCenteredCarouselApp()
            }
            return
        }

        // Handle Fuzzy Search Selection Enter
        val searchItems = _uiState.value.searchItems
        val selectedIndex = _uiState.value.selectedSearchIndex
        // When the search list has a valid selection, it wins over parsing the typed text. The
        // index is checked against the current list, which may be shorter than when the index was
        // set.
        if (searchItems.isNotEmpty() && selectedIndex >= 0 && selectedIndex < searchItems.size) {
            val item = searchItems[selectedIndex]
            // State is cleared before acting. populateSmsPrompt writes a new promptText in the
            // contact branch, and clearing afterwards would wipe it.
            _uiState.update { it.copy(matchingAutocompleteApps = emptyList(), matchingAutocompleteContacts = emptyList(), directDialNumber = null, directSmsDraft = null, promptText = "", selectedSearchIndex = 0) }
            when (item) {
                is SearchItem.App -> {
                    launchApp(item.app)
                }
                is SearchItem.Contact -> {
                    if (item.isSmsMode) {
                        populateSmsPrompt(item.contact.name)
                    } else {
                        dialContact(item.contact)
                    }
                }
                is SearchItem.DirectDial -> {
                    dialNumber(item.number)
                }
                is SearchItem.DirectSms -> {
                    sendSms(item.draft.phoneNumber, item.draft.message, item.draft.recipientName)
                }
            }
            return
        }

        // These suggestion values are captured before the clear below erases them. The SendSms and
        // FuzzyAppSearch branches use the captured copies.
        val directDial = _uiState.value.directDialNumber
        val topContact = _uiState.value.matchingAutocompleteContacts.firstOrNull()
        val topApp = _uiState.value.matchingAutocompleteApps.firstOrNull()
        val directSms = _uiState.value.directSmsDraft

        // Clear search state on submission
        _uiState.update { it.copy(matchingAutocompleteApps = emptyList(), matchingAutocompleteContacts = emptyList(), directDialNumber = null, directSmsDraft = null, promptText = "", selectedSearchIndex = 0) }

        // Parsing uses the trimmed text captured at the start, not the prompt that was just
        // cleared.
        val parsed = PromptParser.parse(currentInput)

        when (parsed) {
            is ParsedPrompt.SendSms -> {
                // A draft that already has a number from typing is sent directly. Otherwise the
                // text is parsed again, and the recipient is resolved in this order: the resolved
                // number, then recipient text that is itself a phone number, then the best contact
                // name match.
                if (directSms != null && directSms.phoneNumber.isNotBlank()) {
                    sendSms(directSms.phoneNumber, directSms.message, directSms.recipientName)
                } else {
                    val result = contactsService.parseSmsQuery(currentInput, _uiState.value.allContacts)
                    val resolvedNum = result.resolvedNumber
                    when {
                        !resolvedNum.isNullOrBlank() -> {
                            sendSms(resolvedNum, result.message, result.matchedContact?.name ?: result.recipientQuery)
                        }
                        contactsService.isPhoneNumber(result.recipientQuery) -> {
                            sendSms(result.recipientQuery, result.message, result.recipientQuery)
                        }
                        result.recipientQuery.isNotBlank() -> {
                            val contact = contactsService.searchContacts(result.recipientQuery, _uiState.value.allContacts, 1).firstOrNull()
                            if (contact != null) {
                                sendSms(contact.phoneNumber, result.message, contact.name)
                            } else if (!contactsService.hasPermission()) {
                                addTerminalMessage(MessageType.SYSTEM, "Contacts permission required to find contact. Requesting...")
                                requestContactsPermission()
                            } else {
                                addTerminalMessage(MessageType.ERROR, "Contact \"${result.recipientQuery}\" not found.")
                            }
                        }
                        else -> {
                            addTerminalMessage(MessageType.SYSTEM, "Usage: sms <contact/number> <message> (e.g. sms Jackson be home for dinner)")
                        }
                    }
                }
            }
            is ParsedPrompt.ShowContacts -> {
                // Reading contacts requires permission first. The output comes from the
                // allContacts already in state: the total count, then only the first 8 entries.
                if (!contactsService.hasPermission()) {
                    addTerminalMessage(MessageType.SYSTEM, "Contacts permission not granted. Requesting...")
                    requestContactsPermission()
                } else {
                    val contacts = _uiState.value.allContacts
                    if (contacts.isEmpty()) {
                        addTerminalMessage(MessageType.SYSTEM, "No contacts found on device.")
                    } else {
                        addTerminalMessage(MessageType.SYSTEM, ":: Contacts (${contacts.size}):")
                        contacts.take(8).forEach { c ->
                            addTerminalMessage(MessageType.SYSTEM, "  \u2877 ${c.name} - ${c.phoneNumber} (${c.phoneType})")
                        }
                    }
                }
            }
            is ParsedPrompt.CallContact -> {
                callContact(parsed.target)
            }
            is ParsedPrompt.DialNumber -> {
                dialNumberCommand(parsed.phoneNumber)
            }
            is ParsedPrompt.DialContactOrNumber -> {
                dialContactOrNumber(parsed.target)
            }
            is ParsedPrompt.KeyTestCommand -> {
                // Flips a static flag on MainActivity, so the mode lives there rather than in this
                // state.
                MainActivity.isKeyTestMode = !MainActivity.isKeyTestMode
                if (MainActivity.isKeyTestMode) {
                    addTerminalMessage(MessageType.SYSTEM, "[Key Test Mode ON] Press physical keys to inspect keycode & scancode. Press ESC to exit.")
                } else {
                    addTerminalMessage(MessageType.SYSTEM, "[Key Test Mode OFF]")
                }
            }
            is ParsedPrompt.OpenHomeSettings -> {
                addTerminalMessage(MessageType.SYSTEM, "Opening Default Home App settings...")
                MainActivity.instance?.openHomeSettings()
            }
            is ParsedPrompt.OpenKeyboardSettings -> {
                addTerminalMessage(MessageType.SYSTEM, "Opening Physical Keyboard settings...")
                MainActivity.instance?.openKeyboardSettings()
            }
            is ParsedPrompt.OpenAiConversation -> {
                openAiConversation()
            }
            is ParsedPrompt.CloseAiConversation -> {
                closeAiConversation()
            }
            is ParsedPrompt.MinimizeAiConversation -> {
                minimizeAiConversation()
            }
            is ParsedPrompt.ClearAiConversation -> {
                clearAiConversation()
            }
            is ParsedPrompt.RocketChatSend -> {
                addTerminalMessage(MessageType.USER, "#${parsed.channel} -> ${parsed.message}")
                sendRocketChatMessage(parsed.message, parsed.channel)
            }
            is ParsedPrompt.RocketChatHistory -> {
                addTerminalMessage(MessageType.COMMAND, ":rc-last #${parsed.channel}")
                fetchRocketChatLastMessage(parsed.channel)
            }
            is ParsedPrompt.AiQuery -> {
                executeAiQuery(parsed.query)
            }
            is ParsedPrompt.WhatsUpCommand -> {
                executeWhatsUpSummary(parsed.query)
            }
            is ParsedPrompt.DirectAppLaunch -> {
                addTerminalMessage(MessageType.COMMAND, "> ${parsed.appTarget}")
                val target = parsed.appTarget
                val searchResults = FuzzySearchEngine.search(target, _uiState.value.allApps)
                if (searchResults.isNotEmpty()) {
                    launchApp(searchResults.first())
                } else {
                    addTerminalMessage(MessageType.ERROR, "App not found: $target")
                }
            }
            is ParsedPrompt.ThemeCommand -> {
                val themeId = parsed.themeId.trim()
                // The keyword groups are checked before any theme lookup, so a theme whose id or
                // name equals one of these words cannot be selected by that word here.
                if (themeId.equals("random", ignoreCase = true) || themeId.equals("roll", ignoreCase = true) || themeId.equals("paletty", ignoreCase = true)) {
                    fetchRandomPalettyTheme(true)
                    addTerminalMessage(MessageType.SYSTEM, "⠾ Rolling random theme from paletty.dev...")
                } else if (themeId.equals("100themes", ignoreCase = true) || themeId.equals("100", ignoreCase = true) || themeId.equals("hub", ignoreCase = true) || themeId.equals("108", ignoreCase = true) || themeId.equals("40", ignoreCase = true) || themeId.equals("40themes", ignoreCase = true) || themeId.equals("themes", ignoreCase = true)) {
                    openThemePicker(startTab = 1)
                    addTerminalMessage(MessageType.SYSTEM, "Opened Hub Themes library (40 curated themes)")
                } else if (themeId.equals("wall", ignoreCase = true) || themeId.equals("wallpaper", ignoreCase = true) || themeId.equals("wallpapers", ignoreCase = true)) {
                    openThemePicker(startTab = 2)
                    addTerminalMessage(MessageType.SYSTEM, "Opened Wallpaper Selector")
                } else if (themeId.isEmpty() || themeId.equals("list", ignoreCase = true) || themeId.equals("picker", ignoreCase = true)) {
                    openThemePicker(startTab = 0)
                    addTerminalMessage(MessageType.SYSTEM, "Opened Theme Selector")
                } else if (themeId.equals("light", ignoreCase = true) || themeId.equals("day", ignoreCase = true)) {
                    // The light and dark keywords select a fixed theme without its downloaded
                    // wallpaper and then set a matching solid-color wallpaper instead.
                    selectTheme(VelvadorThemes.gruvboxLight, applyWallpaper = false)
                    applySolidWallpaper(0xFFFBF1C7.toInt(), "Solid Cream")
                    addTerminalMessage(MessageType.SUCCESS, "Theme switched to Gruvbox Light (Default Light)")
                } else if (themeId.equals("dark", ignoreCase = true) || themeId.equals("night", ignoreCase = true)) {
                    selectTheme(VelvadorThemes.vantablack, applyWallpaper = false)
                    applySolidWallpaper(0xFF000000.toInt(), "Solid Black")
                    addTerminalMessage(MessageType.SUCCESS, "Theme switched to Vantablack (Default Dark)")
                } else if (themeId.equals("default", ignoreCase = true)) {
                    // For "default", the theme and the solid color follow the system dark setting:
                    // dark gives the black wallpaper, light gives the cream one.
                    val defaultTheme = themeConfigManager.getDefaultThemeForSystem()
                    selectTheme(defaultTheme, applyWallpaper = false)
                    val dark = themeConfigManager.isSystemDark()
                    val color = if (dark) 0xFF000000.toInt() else 0xFFFBF1C7.toInt()
                    val name = if (dark) "Solid Black" else "Solid Cream"
                    applySolidWallpaper(color, name)
                    addTerminalMessage(MessageType.SUCCESS, "Theme reset to default: ${defaultTheme.name} ($name)")
                } else {
                    addTerminalMessage(MessageType.COMMAND, ":theme $themeId")
                    val context = getApplication<Application>()
                    // Built-in themes match by exact id or by a name containing the text, ignoring
                    // case. The first hit in allThemes order wins, so a short fragment can pick an
                    // earlier theme. The repository is searched only when no built-in theme
                    // matches.
                    val theme = VelvadorThemes.allThemes.find { it.id.equals(themeId, ignoreCase = true) || it.name.contains(themeId, ignoreCase = true) }
                        ?: Velvador100ThemesRepository.getInstance(context).findTheme(themeId)

                    if (theme != null) {
                        selectTheme(theme, applyWallpaper = true)
                        // Extended themes show their index padded to two digits. Example: index 7
                        // with motif "waves" gives " [#07 waves]".
                        val suffix = if (theme.isExtended) {
                            val idxStr = String.format("%02d", theme.index)
                            " [#$idxStr ${theme.motif}]"
                        } else ""
                        addTerminalMessage(MessageType.SUCCESS, "Theme switched to ${theme.name}$suffix")
                    } else {
                        addTerminalMessage(MessageType.ERROR, "Theme not found: '$themeId'. Opening theme selector...")
                        openThemePicker(startTab = 1)
                    }
                }
            }
            is ParsedPrompt.WallpaperScaleCommand -> {
                val arg = parsed.mode.trim()
                val argLower = arg.lowercase()
                // "api", "url" and "endpoint" set the endpoint and keep the current token; "token"
                // sets the token and keeps the endpoint. substringAfter(' ') keeps everything
                // after the first space, so the argument "api host:8080/v1" stores "host:8080/v1",
                // and updateWallpaperApiSettings then adds the scheme.
                if (argLower.startsWith("api ") || argLower.startsWith("url ") || argLower.startsWith("endpoint ")) {
                    val newApi = arg.substringAfter(' ').trim()
                    updateWallpaperApiSettings(newApi, _uiState.value.userSettings.wallpaperApiToken)
                    addTerminalMessage(MessageType.SUCCESS, "⠶ Wallpaper API endpoint set to: $newApi")
                } else if (argLower.startsWith("token ")) {
                    val newToken = arg.substringAfter(' ').trim()
                    updateWallpaperApiSettings(_uiState.value.userSettings.wallpaperApiEndpoint, newToken)
                    addTerminalMessage(MessageType.SUCCESS, "⠶ Wallpaper API token updated")
                } else {
                    // Any other argument is matched whole against the keywords. An empty argument
                    // toggles the scale mode.
                    when (argLower) {
                        "fit" -> {
                            setWallpaperScaleMode(WallpaperScaleMode.FIT)
                        }
                        "fill", "crop", "center", "auto" -> {
                            setWallpaperScaleMode(WallpaperScaleMode.FILL)
                        }
                        "match", "auto-match", "theme", "random" -> {
                            fetchAndApplyThemeWallpaper()
                        }
                        "anime" -> {
                            fetchAndApplyThemeWallpaper(category = "anime")
                        }
                        "general" -> {
                            fetchAndApplyThemeWallpaper(category = "general")
                        }
                        "people" -> {
                            fetchAndApplyThemeWallpaper(category = "people")
                        }
                        "base", "base-dark", "dark", "black" -> {
                            applySolidWallpaper(0xFF000000.toInt(), "Solid Black")
                        }
                        "base-light", "light", "cream" -> {
                            applySolidWallpaper(0xFFFBF1C7.toInt(), "Solid Cream")
                        }
                        "picker", "select", "ui", "choose" -> {
                            openThemePicker(startTab = 2)
                            addTerminalMessage(MessageType.SYSTEM, "Opened Wallpaper Selector")
                        }
                        "toggle", "" -> toggleWallpaperScaleMode()
                        else -> {
                            addTerminalMessage(MessageType.SYSTEM, "Usage: :wall api <url> | :wall token <token> | :wall base | :wall match | :wall fill | :wall fit | :wall picker")
                        }
                    }
                }
            }
            is ParsedPrompt.ClockCommand -> {
                // An empty argument or a toggle-style word cycles between the two clock styles.
                val style = parsed.style.trim().lowercase()
                when (style) {
                    "box", "boxed", "card", "deck" -> setClockStyle(ClockStyle.BOXED)
                    "braille", "dots", "dot", "matrix" -> setClockStyle(ClockStyle.BRAILLE)
                    "toggle", "cycle", "next", "" -> cycleClockStyle()
                    else -> addTerminalMessage(MessageType.SYSTEM, "Usage: :clock boxed | :clock braille | :clock (toggle)")
                }
            }
            is ParsedPrompt.WidgetCommand -> {
                // "settings", "setup" and "config" open the first-run wizard at step 5 instead of
                // changing the widget.
                val target = parsed.target.trim().lowercase()
                when (target) {
                    "news", "rss", "headlines", "ticker" -> setClockSubWidget(ClockSubWidget.NEWS)
                    "surf", "surfline", "waves" -> setClockSubWidget(ClockSubWidget.SURF)
                    "alarm", "alarms", "clock" -> setClockSubWidget(ClockSubWidget.ALARM)
                    "cal", "calendar", "events", "event" -> setClockSubWidget(ClockSubWidget.CALENDAR)
                    "off", "none", "hide", "disable", "0" -> setClockSubWidget(ClockSubWidget.NONE)
                    "toggle", "cycle", "next", "" -> cycleClockSubWidget()
                    "settings", "setup", "config" -> openFirstRunSetup(initialStep = 5)
                    else -> addTerminalMessage(MessageType.SYSTEM, "Usage: :widget surf | :widget news | :widget alarm | :widget cal | :widget off | :widget (cycle)")
                }
            }
            is ParsedPrompt.WeatherCommand -> {
                val arg = parsed.city.trim()
                // "auto" and "reset" clear the saved city through setWeatherCity, which also
                // refreshes the weather.
                if (arg.equals("auto", ignoreCase = true) || arg.equals("reset", ignoreCase = true)) {
                    setWeatherCity("")
                } else if (arg.equals("unit", ignoreCase = true) || arg.equals("c", ignoreCase = true) || arg.equals("f", ignoreCase = true)) {
                    // "c" and "f" name the unit wanted, so they switch only from the other unit.
                    if (arg.equals("unit", ignoreCase = true) || arg.equals("f", ignoreCase = true) != _uiState.value.userSettings.useFahrenheit) {
                        // Example: with useFahrenheit true, "c" gives false != true, which is
                        // true, so the unit toggles; "f" gives true != true, which is false, so
                        // nothing changes. "unit" toggles regardless of the current setting.
                        toggleTemperatureUnit()
                    }
                } else if (arg.equals("forecast", ignoreCase = true) || arg.equals("daily", ignoreCase = true) || arg.equals("week", ignoreCase = true)) {
                    showWeatherForecast()
                } else if (arg.isNotBlank()) {
                    setWeatherCity(arg)
                } else {
                    // A weather command with no argument forces a refresh for the saved city.
                    refreshWeather(force = true)
                }
            }
            is ParsedPrompt.SurfCommand -> {
                val arg = parsed.spot.trim()
                // Surf arguments mirror weather: reset clears the spot, "toggle" switches the
                // widget on or off, other text sets a spot, and no text forces a refresh.
                if (arg.equals("auto", ignoreCase = true) || arg.equals("reset", ignoreCase = true)) {
                    setSurfSpot("")
                } else if (arg.equals("toggle", ignoreCase = true)) {
                    toggleSurfReport()
                } else if (arg.isNotBlank()) {
                    setSurfSpot(arg)
                } else {
                    refreshSurfReport(force = true)
                }
            }
            is ParsedPrompt.WorkspaceCommand -> {
                handleWorkspaceCommand(parsed.subCommand, parsed.arg)
            }
            is ParsedPrompt.StatusBarCommand -> {
                val action = parsed.action.trim().lowercase()
                when (action) {
                    "hide", "off", "false", "0" -> setHideSystemStatusBar(true)
                    "show", "on", "true", "1" -> setHideSystemStatusBar(false)
                    "toggle", "" -> toggleHideSystemStatusBar()
                    else -> addTerminalMessage(MessageType.SYSTEM, "Usage: :statusbar hide | :statusbar show | :statusbar (toggle)")
                }
            }
            is ParsedPrompt.NotchCommand -> {
                val action = parsed.action.trim().lowercase()
                // split returns at least one element, so parts[0] always exists, and an empty
                // action gives [""], which matches the toggle case. Offsets take an integer after
                // x, y or rad. Example: "y 12" sets a Y offset of 12 dp, "y abc" logs an error,
                // and a lone "y" falls through to the usage line.
                val parts = action.split(Regex("\\s+"))
                when {
                    parts[0] in listOf("off", "0", "false", "hide", "disable") -> {
                        setCameraNotchBridge(false)
                    }
                    parts[0] in listOf("on", "1", "true", "show", "enable") -> {
                        setCameraNotchBridge(true)
                    }
                    parts[0] in listOf("toggle", "") -> {
                        toggleCameraNotchBridge()
                    }
                    parts[0] in listOf("test", "pulse", "spin") -> {
                        triggerNotchAnimation()
                    }
                    parts[0] in listOf("reset", "default") -> {
                        updateUserSettings(_uiState.value.userSettings.copy(cameraNotchOffsetX = 0, cameraNotchOffsetY = 0, cameraNotchRadiusOffset = 0))
                        addTerminalMessage(MessageType.SYSTEM, "⠶ Camera notch offsets reset to 0dp")
                    }
                    parts[0] == "y" && parts.size > 1 -> {
                        val yVal = parts[1].toIntOrNull()
                        if (yVal != null) {
                            updateUserSettings(_uiState.value.userSettings.copy(cameraNotchOffsetY = yVal))
                            addTerminalMessage(MessageType.SYSTEM, "⠶ Camera notch Y offset set to ${yVal}dp")
                        } else {
                            addTerminalMessage(MessageType.ERROR, "Invalid Y offset number")
                        }
                    }
                    parts[0] == "x" && parts.size > 1 -> {
                        val xVal = parts[1].toIntOrNull()
                        if (xVal != null) {
                            updateUserSettings(_uiState.value.userSettings.copy(cameraNotchOffsetX = xVal))
                            addTerminalMessage(MessageType.SYSTEM, "⠶ Camera notch X offset set to ${xVal}dp")
                        } else {
                            addTerminalMessage(MessageType.ERROR, "Invalid X offset number")
                        }
                    }
                    parts[0] in listOf("rad", "radius") && parts.size > 1 -> {
                        val radVal = parts[1].toIntOrNull()
                        if (radVal != null) {
                            updateUserSettings(_uiState.value.userSettings.copy(cameraNotchRadiusOffset = radVal))
                            addTerminalMessage(MessageType.SYSTEM, "⠶ Camera notch radius offset set to ${radVal}dp")
                        } else {
                            addTerminalMessage(MessageType.ERROR, "Invalid radius offset number")
                        }
                    }
                    else -> {
                        addTerminalMessage(MessageType.SYSTEM, "Usage: :notch on | off | test | y <dp> | x <dp> | rad <dp> | reset")
                    }
                }
            }
            is ParsedPrompt.ShellCommand -> {
                addTerminalMessage(MessageType.COMMAND, "! ${parsed.command}")
                // Try to find Termux or another terminal app
                val terminalApp = _uiState.value.allApps.find {
                    it.packageName.contains("termux") || it.packageName.contains("terminal") ||
                    it.label.contains("termux", ignoreCase = true) || it.label.contains("terminal", ignoreCase = true)
                }
                if (terminalApp != null) {
                    launchApp(terminalApp)
                } else {
                    addTerminalMessage(MessageType.SYSTEM, "Terminal command: ${parsed.command} (Install Termux for shell access)")
                }
            }
            is ParsedPrompt.ShowAiStats -> {
                showAiStats()
            }
            is ParsedPrompt.FuzzyAppSearch -> {
                // The fallbacks run in order. An open, unminimized AI conversation treats the text
                // as a question. Otherwise a dial number from autocomplete is dialed. Otherwise
                // the best app match launches. Otherwise the top contact captured before the clear
                // is dialed.
                if (_uiState.value.isAiConversationOpen && !_uiState.value.isAiConversationMinimized) {
                    executeAiQuery(parsed.query)
                } else if (directDial != null) {
                    dialNumber(directDial)
                } else {
                    val matching = FuzzySearchEngine.search(parsed.query, _uiState.value.allApps)
                    if (matching.isNotEmpty()) {
                        launchApp(matching.first())
                    } else if (topContact != null) {
                        dialContact(topContact)
                    } else {
                        addTerminalMessage(MessageType.ERROR, "No app or contact matching: ${parsed.query}")
                    }
                }
            }
            is ParsedPrompt.SettingCommand -> {
                // "setup" opens the wizard at its first step, and "about" opens it at step 6.
                if (parsed.key.equals("setup", ignoreCase = true)) {
                    openFirstRunSetup()
                    addTerminalMessage(MessageType.SYSTEM, "Opening First Run Setup wizard...")
                } else if (parsed.key.equals("about", ignoreCase = true)) {
                    openFirstRunSetup(initialStep = 6)
                    addTerminalMessage(MessageType.SYSTEM, "Opening About & Bug Report...")
                } else {
                    addTerminalMessage(MessageType.COMMAND, ":set ${parsed.key} ${parsed.value}")
                    addTerminalMessage(MessageType.SYSTEM, "Config key updated: ${parsed.key} = ${parsed.value}")
                }
            }
            is ParsedPrompt.CarouselCommand -> {
                val action = parsed.action.trim().lowercase()
                // Uses the same whitespace split as the notch command, so parts[0] exists. "mode"
                // needs a second word; missing or unknown words reach a usage line.
                val parts = action.split(Regex("\\s+"))
                when {
                    parts[0] in listOf("3d", "rolodex", "drum") -> {
                        updateUserSettings(_uiState.value.userSettings.copy(carouselStyle = CarouselStyle.ROLODEX_3D))
                        addTerminalMessage(MessageType.SYSTEM, "⠶ Active app carousel set to 3D Rolodex Drum")
                    }
                    parts[0] in listOf("horizontal", "classic", "row", "flat") -> {
                        updateUserSettings(_uiState.value.userSettings.copy(carouselStyle = CarouselStyle.HORIZONTAL))
                        addTerminalMessage(MessageType.SYSTEM, "⠶ Active app carousel set to Horizontal Carousel")
                    }
                    parts[0] in listOf("auto", "default") -> {
                        updateUserSettings(_uiState.value.userSettings.copy(carouselStyle = CarouselStyle.AUTO))
                        addTerminalMessage(MessageType.SYSTEM, "⠶ Active app carousel set to Auto (Rolodex on large screens, Horizontal on keyboard devices)")
                    }
                    parts[0] == "mode" && parts.size > 1 -> {
                        when (parts[1]) {
                            "free", "free2d", "2d" -> {
                                updateUserSettings(_uiState.value.userSettings.copy(rolodexScrollMode = RolodexScrollMode.FREE_2D))
                                addTerminalMessage(MessageType.SYSTEM, "⠶ Rolodex scroll mode set to Free 2D")
                            }
                            "axis", "axislock", "lock" -> {
                                updateUserSettings(_uiState.value.userSettings.copy(rolodexScrollMode = RolodexScrollMode.AXIS_LOCK))
                                addTerminalMessage(MessageType.SYSTEM, "⠶ Rolodex scroll mode set to Axis Lock")
                            }
                            "reels", "slot", "slots" -> {
                                updateUserSettings(_uiState.value.userSettings.copy(rolodexScrollMode = RolodexScrollMode.SLOT_REELS))
                                addTerminalMessage(MessageType.SYSTEM, "⠶ Rolodex scroll mode set to Slot Reels")
                            }
                            else -> {
                                addTerminalMessage(MessageType.SYSTEM, "Usage: :carousel mode free | axis | reels")
                            }
                        }
                    }
                    parts[0] in listOf("cols", "columns", "col") && parts.size > 1 -> {
                        val colsVal = parts[1].toIntOrNull()
                        if (colsVal != null) {
                            // Column counts are clamped to 3 through 5: "cols 9" stores 5, "cols
                            // 1" stores 3. A non-number logs an error instead.
                            val cols = colsVal.coerceIn(3, 5)
                            updateUserSettings(_uiState.value.userSettings.copy(rolodexColumns = cols))
                            addTerminalMessage(MessageType.SYSTEM, "⠶ Rolodex columns set to $cols")
                        } else {
                            addTerminalMessage(MessageType.ERROR, "Invalid column count (must be 3, 4, or 5)")
                        }
                    }
                    else -> {
                        addTerminalMessage(MessageType.SYSTEM, "Usage: :carousel rolodex | horizontal | auto | mode <free|axis|reels> | cols <3-5>")
                    }
                }
            }
        }
    }

    fun showAiStats() {
        // The detailed report goes to the terminal as a single message.
        val statsReport = aiUsageTracker.getStats().formatDetailedReport()
        addTerminalMessage(MessageType.SYSTEM, statsReport)
    }
    
    fun onVoiceInputResult(speechQuery: String) {
        // Speech text skips the prompt parser and goes straight to the AI as a question. Empty
        // speech is ignored.
        val trimmed = speechQuery.trim()
        if (trimmed.isNotEmpty()) {
            addTerminalMessage(MessageType.USER, "voice: $trimmed")
            executeAiQuery(trimmed)
        }
    }
    
    fun openAiConversation() {
        // Opening the conversation also empties filteredApps, so the app results panel does not
        // stay behind it.
        _uiState.update {
            it.copy(
                filteredApps = emptyList(),
                isAiConversationOpen = true,
                isAiConversationMinimized = false
            )
        }
    }
    
    /**
     * Minimizing keeps the conversation open. onPromptChange and the FuzzyAppSearch branch treat a
     * minimized conversation like a closed one.
     */
    fun minimizeAiConversation() {
        _uiState.update {
            it.copy(
                isAiConversationMinimized = true
            )
        }
    }
    
    fun expandAiConversation() {
        _uiState.update {
            it.copy(
                isAiConversationMinimized = false,
                isAiConversationOpen = true
            )
        }
    }
    
    /**
     * Closing hides the panel but keeps aiConversationMessages; only clearAiConversation empties
     * them.
     */
    fun closeAiConversation() {
        _uiState.update {
            it.copy(
                isAiConversationOpen = false,
                isAiConversationMinimized = false
            )
        }
    }
    
    fun clearAiConversation() {
        _uiState.update {
            it.copy(
                aiConversationMessages = emptyList()
            )
        }
        addTerminalMessage(MessageType.SYSTEM, "AI conversation history cleared.")
    }
    
    fun executeAiQuery(query: String) {
        val trimmedQuery = query.trim()
        // A blank query is ignored before any state changes.
        if (trimmedQuery.isBlank()) return

        // Add user message immediately
        val userMsg = AiChatMessage(
            sender = ChatSender.USER,
            content = trimmedQuery
        )
        // The user's message is appended and the thinking flag set before the coroutine starts, so
        // the panel shows the question at once. The append uses the list inside update, so
        // messages added meanwhile are kept.
        _uiState.update {
            val newMessages = it.aiConversationMessages + userMsg
            it.copy(
                isAiConversationOpen = true,
                isAiConversationMinimized = false,
                aiConversationMessages = newMessages,
                isAiThinking = true
            )
        }

        viewModelScope.launch {
            // Also add to system terminal
            addTerminalMessage(MessageType.USER, "? $trimmedQuery")
            addTerminalMessage(MessageType.SYSTEM, "Thinking (${_uiState.value.userSettings.aiModel})...")
            // The conversation read here already contains the question just appended, so
            // AgentEngine receives it both as the query and as the last history entry.
            val currentConversation = _uiState.value.aiConversationMessages
            val responseContent = agentEngine.executeQuery(trimmedQuery, _uiState.value.allApps, currentConversation)
            val agentMsg = AiChatMessage(
                sender = ChatSender.AGENT,
                content = responseContent,
                modelName = _uiState.value.userSettings.aiModel
            )
            // The answer is appended to the list as it stands at that moment, and isAiThinking is
            // cleared in the same update.
            _uiState.update {
                val finalMessages = it.aiConversationMessages + agentMsg
                it.copy(
                    isAiThinking = false,
                    aiConversationMessages = finalMessages
                )
            }
            addTerminalMessage(MessageType.AGENT, responseContent)
        }
    }

    fun executeWhatsUpSummary(filterQuery: String) {
        val cleanFilter = filterQuery.trim()
        val commandText = if (cleanFilter.isNotBlank()) ":whatsup $cleanFilter" else ":whatsup"
        
        // Check notification permission
        if (!notificationHubService.isPermissionGranted()) {
            // Without listener access, no conversation state changes. The command and an error are
            // logged, and the system listener settings screen is opened.
            addTerminalMessage(MessageType.COMMAND, commandText)
            addTerminalMessage(MessageType.ERROR, "\u2836 Notification Listener permission required. Opening Settings...")
            openNotificationListenerSettings()
            return
        }
        
        // Add user command and show thinking state
        val userMessage = AiChatMessage(sender = ChatSender.USER, content = commandText)
        // Unlike executeAiQuery, this also clears the prompt text and leaves
        // isAiConversationMinimized as it was.
        _uiState.update { it.copy(
            promptText = "",
            aiConversationMessages = it.aiConversationMessages + userMessage,
            isAiThinking = true,
            isAiConversationOpen = true
        ) }
        
        viewModelScope.launch {
            addTerminalMessage(MessageType.USER, commandText)
            addTerminalMessage(MessageType.SYSTEM, "\u2836 Reading active notifications...")
            
            // The summary is built from getFreshNotifications, called at this moment, not from the
            // grouped notifications held in state.
            var notifications = notificationHubService.getFreshNotifications()
            
            // Filter
            if (cleanFilter.isNotBlank()) {
                // The filter is a case-insensitive substring match on app name, title, text and
                // any non-blank subText. Example: "mail" keeps every notification whose app name,
                // title or text contains "Mail" in any case.
                notifications = notifications.filter { notif ->
                    notif.appName.contains(cleanFilter, ignoreCase = true) ||
                    notif.title.contains(cleanFilter, ignoreCase = true) ||
                    notif.text.contains(cleanFilter, ignoreCase = true) ||
                    notif.subText?.takeIf { it.isNotBlank() }?.contains(cleanFilter, ignoreCase = true) == true
                }
            }
            
            // This branch must clear isAiThinking itself, because it returns before the normal
            // reply path runs.
            if (notifications.isEmpty()) {
                val noResultsText = if (cleanFilter.isNotBlank()) {
                    "\u2836 No active notifications matching \"$cleanFilter\"."
                } else {
                    "\u2836 No active notifications to summarize."
                }
                
                val agentMsg = AiChatMessage(
                    sender = ChatSender.AGENT,
                    content = noResultsText,
                    modelName = _uiState.value.userSettings.aiModel
                )
                
                _uiState.update { state ->
                    state.copy(
                        aiConversationMessages = state.aiConversationMessages + agentMsg,
                        isAiThinking = false
                    )
                }
                addTerminalMessage(MessageType.SYSTEM, noResultsText)
                return@launch
            }
            
            addTerminalMessage(MessageType.SYSTEM, "\u2836 Summarizing ${notifications.size} notifications (${_uiState.value.userSettings.aiModel})...")
            
            val notificationListBuilder = StringBuilder()
            // Each line is numbered from 1 and includes only the non-blank parts. Example: an item
            // with app "Chat", title "Ann", text "hi" and no subText or time becomes "1. [Chat]
            // Ann: hi".
            notifications.forEachIndexed { index, item ->
                notificationListBuilder.append("${index + 1}. [${item.appName}]")
                if (item.title.isNotBlank()) {
                    notificationListBuilder.append(" ${item.title}:")
                }
                if (item.text.isNotBlank()) {
                    notificationListBuilder.append(" ${item.text}")
                }
                if (!item.subText.isNullOrBlank()) {
                    notificationListBuilder.append(" (${item.subText})")
                }
                if (item.formattedTime.isNotBlank()) {
                    notificationListBuilder.append(" - ${item.formattedTime}")
                }
                notificationListBuilder.append("\n")
            }
            
            // The prompt states the notification count in the required closing lines, and the same
            // count goes to queryDirect as the default source, so both agree.
            val englishPrompt = buildString {
                append("You are an executive mobile notification assistant on Velvador OS.\n")
                append("Your task is to summarize the following active device notifications for the user concisely and accurately.\n")
                append("\n")
                append("CRITICAL INSTRUCTION - DO NOT ASSUME:\n")
                append("- Stick STRICTLY and EXCLUSIVELY to the explicit facts, application names, senders, and message contents provided in the notification list below.\n")
                append("- DO NOT assume, extrapolate, speculate, or deduce user intentions, feelings, external context, calendar events, or unmentioned details.\n")
                append("- If a message or notification text is brief or vague, summarize it literally as given without guessing what it refers to.\n")
                append("- Group the summary logically by application or communication type.\n")
                append("- Use tactile Braille bullets (e.g. \u2836, \u2871, \u2877) instead of emojis. Never use emoji icons.\n")
                append("- At the very end of your response, you MUST include these exact two lines:\n")
                append("[Sources: Android Notifications (${notifications.size} active)]\n")
                append("[Assumptions: None]\n")
                append("\n")
                append("Active Notifications (${notifications.size}):\n")
                append(notificationListBuilder.toString())
            }
            
            // Pass the conversation history without the current command
            val cleanHistory = _uiState.value.aiConversationMessages.filter { it.content != commandText }
            // queryDirect runs inside viewModelScope, so it is cancelled when the ViewModel is
            // cleared. isAiThinking is reset only after it returns.
            val responseText = agentEngine.queryDirect(
                query = englishPrompt,
                history = cleanHistory,
                defaultAssumption = "None",
                defaultSource = "Android Notifications (${notifications.size} active)"
            )
            
            // The reply is appended and the thinking flag cleared in one update, as in
            // executeAiQuery. The history passed above drops every message whose content equals
            // the command text, which also removes earlier runs of the same command.
            val responseMsg = AiChatMessage(
                sender = ChatSender.AGENT,
                content = responseText,
                modelName = _uiState.value.userSettings.aiModel
            )
            
            _uiState.update { state ->
                state.copy(
                    aiConversationMessages = state.aiConversationMessages + responseMsg,
                    isAiThinking = false
                )
            }
            addTerminalMessage(MessageType.AGENT, responseText)
        }
    }

    fun launchApp(app: AppInfo) {
        val packageName = app.packageName
        // The launch is recorded before the attempt, so it is recorded even when the launch then
        // fails.
        settingsRepository.recordAppLaunch(packageName)
        
        val success = appDiscoveryService.launchApp(app)
        // On success, the drawer, the app results and the prompt are cleared; other overlays stay
        // as they are.
        if (success) {
            addTerminalMessage(MessageType.APP_LAUNCH, "${app.label} [${app.packageName}]")
            // Clear state (return to dashboard)
            _uiState.update { it.copy(
                showAppDrawer = false,
                filteredApps = emptyList(),
                promptText = ""
            ) }
        } else {
            addTerminalMessage(MessageType.ERROR, "Failed to launch ${app.label}")
        }
    }

    // Custom App Shortcuts assignment and persistence
    fun saveCustomShortcut(app: AppInfo, keyChar: String) {
        // The key is trimmed and uppercased, so " k" and "K" name the same shortcut.
        val normalizedKey = keyChar.trim().uppercase()
        // The previous owner is looked up before assignShortcut runs and is used only for the
        // terminal wording. The lookup skips this app, so reassigning an app its own key reports a
        // plain assignment.
        val oldApp = _uiState.value.userSettings.customAppShortcuts.entries
            .find { it.value.equals(normalizedKey, ignoreCase = true) && it.key != app.packageName }
            ?.let { (pkg, _) -> _uiState.value.allApps.find { it.packageName == pkg } }
        
        settingsRepository.assignShortcut(app.packageName, normalizedKey)
        val settings = settingsRepository.loadSettings()
        // The new settings show at once, while refreshApps rebuilds the app list in the background
        // with the new letters.
        _uiState.update { it.copy(
            userSettings = settings,
            assigningShortcutApp = null
        ) }
        
        // Refresh apps to reflect the new shortcut
        refreshApps()
        
        if (oldApp != null) {
            addTerminalMessage(MessageType.SUCCESS, "Reassigned [${settings.superKey.name}+$normalizedKey] to ${app.label} (unmapped from ${oldApp.label})")
        } else {
            addTerminalMessage(MessageType.SUCCESS, "Assigned [${settings.superKey.name}+$normalizedKey] -> ${app.label}")
        }
    }

    fun removeCustomShortcut(app: AppInfo) {
        // Clears the app's key through assignShortcut, then reloads the settings and rebuilds the
        // app list the same way saveCustomShortcut does.
        settingsRepository.assignShortcut(app.packageName, "")
        val settings = settingsRepository.loadSettings()
        _uiState.update { it.copy(
            userSettings = settings,
            assigningShortcutApp = null
        ) }
        refreshApps()
        addTerminalMessage(MessageType.SYSTEM, "Removed shortcut for ${app.label}")
    }

    fun toggleFavoriteApp(app: AppInfo) {
        // togglePinnedPackage returns the new pinned state. It is applied to this one app in
        // memory instead of running a full discovery.
        val newIsPinned = settingsRepository.togglePinnedPackage(app.packageName)
        val currentSettings = settingsRepository.loadSettings()
        val updatedAllApps = _uiState.value.allApps.map { 
            if (it.packageName == app.packageName) it.copy(isPinned = newIsPinned) else it
        }
        // The pinned list keeps allApps order, not the saved order. The workspace list is
        // recomputed with the current workspace's exclusions.
        val updatedPinned = updatedAllApps.filter { currentSettings.pinnedPackages.contains(it.packageName) }
        val currentWsId = _uiState.value.activeWorkspace
        val excluded = currentSettings.workspaceExcludedPackages[currentWsId] ?: emptySet()
        val newEffectiveApps = resolveWorkspaceApps(currentWsId, updatedAllApps, updatedPinned, excluded)

        // filteredApps is replaced only while the prompt is empty, so an active search keeps its
        // results.
        _uiState.update { 
            it.copy(
                allApps = updatedAllApps,
                pinnedApps = updatedPinned,
                currentWorkspaceApps = newEffectiveApps,
                filteredApps = if (it.promptText.isBlank()) updatedAllApps else it.filteredApps,
                userSettings = currentSettings
            )
        }
        
        val actionText = if (newIsPinned) "\u287a Favorited ${app.label} (Added to Carousel)" else "- Removed ${app.label} from Favorites"
        addTerminalMessage(MessageType.SUCCESS, actionText)
    }

    suspend fun listAvailableAiModels(provider: AiModelProvider, endpoint: String, apiKey: String): Result<List<String>> {
        return agentEngine.listModels(provider, endpoint, apiKey)
    }

    suspend fun testAiConnection(provider: AiModelProvider, endpoint: String, apiKey: String): Result<List<String>> {
        // Testing a connection is the same call as listing models; a successful Result holding the
        // model names stands for a working connection.
        return listAvailableAiModels(provider, endpoint, apiKey)
    }

    fun addPinnedShortcut(shortcutInfo: ShortcutInfo, launcherApps: LauncherApps) {
        // The shortcut is stored under the identifier returned by saveShortcut, and that
        // identifier is then used as a package name for pinning. The label falls back from the
        // short label to the long label, then to "Web App".
        val packageName = appDiscoveryService.pinnedShortcutManager.saveShortcut(shortcutInfo, launcherApps)
        val label = shortcutInfo.shortLabel?.toString() ?: shortcutInfo.longLabel?.toString() ?: "Web App"
        val cleanLabel = label.trim()

        val currentSettings = _uiState.value.userSettings
        val updatedPinned = currentSettings.pinnedPackages + packageName
        // Pinning also removes the identifier from workspace 1's exclusions, so a shortcut that
        // was removed from Favorites earlier shows there again. The workspace switches to 1 before
        // refreshApps, which reads the active workspace, so the refreshed list is computed for
        // Favorites.
        val updatedSettings = currentSettings.copy(
            pinnedPackages = updatedPinned,
            workspaceExcludedPackages = currentSettings.workspaceExcludedPackages.toMutableMap().apply {
                put(1, (currentSettings.workspaceExcludedPackages[1] ?: emptySet()) - packageName)
            }
        )
        settingsRepository.saveSettings(updatedSettings)
        
        _uiState.update { it.copy(activeWorkspace = 1, userSettings = updatedSettings) }

        refreshApps()
        showToast("Added PWA / Shortcut: $cleanLabel")
        addTerminalMessage(MessageType.SUCCESS, "\u2836 Pinned PWA / Shortcut to Workspace 1: $cleanLabel")
    }

    fun uninstallApp(app: AppInfo) {
        // An entry with a shortcutId is a pinned shortcut, not an installed package. It is removed
        // from the shortcut store and unpinned instead of going to the system uninstaller.
        if (!app.shortcutId.isNullOrBlank()) {
            appDiscoveryService.pinnedShortcutManager.removeShortcut(app.packageName)
            
            val currentSettings = _uiState.value.userSettings
            val updatedPinned = currentSettings.pinnedPackages - app.packageName
            val updatedSettings = currentSettings.copy(pinnedPackages = updatedPinned)
            settingsRepository.saveSettings(updatedSettings)
            
            _uiState.update { it.copy(userSettings = updatedSettings) }
            
            refreshApps()
            showToast("Removed PWA / Shortcut: ${app.label}")
            addTerminalMessage(MessageType.SYSTEM, "Removed PWA / Shortcut: ${app.label}")
            return
        }

        // Three intents are tried in turn: ACTION_DELETE, then ACTION_UNINSTALL_PACKAGE, then the
        // app details screen. A toast reports failure only when all three throw. The current
        // activity is used as the starting context when one exists, with the Application as
        // fallback.
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_DELETE).apply {
                data = android.net.Uri.parse("package:${app.packageName}")
                putExtra(android.content.Intent.EXTRA_RETURN_RESULT, true)
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val context = org.velvador.launcher.MainActivity.instance ?: getApplication<Application>()
            context.startActivity(intent)
            
            addTerminalMessage(MessageType.SYSTEM, "Prompted uninstall for ${app.label}")
        } catch (e: Exception) {
            try {
                val intent = android.content.Intent(android.content.Intent.ACTION_UNINSTALL_PACKAGE).apply {
                    data = android.net.Uri.parse("package:${app.packageName}")
                    putExtra(android.content.Intent.EXTRA_RETURN_RESULT, true)
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                val context = org.velvador.launcher.MainActivity.instance ?: getApplication<Application>()
                context.startActivity(intent)
                
                addTerminalMessage(MessageType.SYSTEM, "Prompted uninstall for ${app.label}")
            } catch (e2: Exception) {
                try {
                    val fallbackIntent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = android.net.Uri.parse("package:${app.packageName}")
                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    val context = org.velvador.launcher.MainActivity.instance ?: getApplication<Application>()
                    context.startActivity(fallbackIntent)

                    addTerminalMessage(MessageType.SYSTEM, "Opened app details for ${app.label}")
                } catch (e3: Exception) {
                    android.widget.Toast.makeText(
                        getApplication(),
                        "Could not uninstall ${app.label}: ${e3.message}",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Saves and applies settings without closing the setup wizard, rerunning discovery or logging,
     * so it can be called on each edit without those effects.
     */
    fun previewUserSettings(newSettings: UserSettings) {
        settingsRepository.saveSettings(newSettings)
        agentEngine.settings = newSettings
        _uiState.update { it.copy(userSettings = newSettings) }
    }

    /**
     * The full apply also closes the first-run setup, reruns app discovery so shortcut, icon pack
     * and exclusion changes take effect, and logs a summary line.
     */
    fun updateUserSettings(newSettings: UserSettings) {
        settingsRepository.saveSettings(newSettings)
        agentEngine.settings = newSettings
        _uiState.update { it.copy(showFirstRunSetup = false, userSettings = newSettings) }
        
        refreshApps()

        addTerminalMessage(MessageType.SUCCESS, "\u2836 Settings saved! Super key: [${newSettings.superKey.label}], AI: [${newSettings.aiProvider.label}] (${newSettings.aiModel})")
    }

    fun setIconPack(iconPackPackage: String) {
        // The base settings come from state, not the repository; the repository and the state then
        // receive the same updated copy. refreshApps at the end reloads icons from the new pack.
        val latestSettings = _uiState.value.userSettings
        val updatedSettings = latestSettings.copy(selectedIconPack = iconPackPackage)
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }

        // A blank package stands for the system icons; an unknown package is shown by its package
        // name.
        val packLabel = if (iconPackPackage.isBlank()) {
            "Default System Icons"
        } else {
            appDiscoveryService.iconPackManager.getInstalledIconPacks().find { it.packageName == iconPackPackage }?.label ?: iconPackPackage
        }
        addTerminalMessage(MessageType.SUCCESS, "Icon pack switched to $packLabel")
        
        refreshApps()
    }

    fun getInstalledIconPacks(): List<org.velvador.launcher.theme.InstalledIconPack> {
        return appDiscoveryService.iconPackManager.getInstalledIconPacks()
    }

    fun toggleHideSystemStatusBar() {
        val latestSettings = _uiState.value.userSettings
        // The toggle always saves and logs. setHideSystemStatusBar, by contrast, returns silently
        // when the value already matches.
        val updatedSettings = latestSettings.copy(hideSystemStatusBar = !latestSettings.hideSystemStatusBar)
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }

        val statusLabel = if (updatedSettings.hideSystemStatusBar) "hidden (top bar flush at edge)" else "visible"
        addTerminalMessage(MessageType.SYSTEM, "System status bar is now $statusLabel")
    }

    fun setHideSystemStatusBar(hide: Boolean) {
        val latestSettings = _uiState.value.userSettings
        // Idempotent: an unchanged value neither saves nor logs, so repeating ":statusbar hide"
        // produces no output.
        if (latestSettings.hideSystemStatusBar == hide) return
        
        val updatedSettings = latestSettings.copy(hideSystemStatusBar = hide)
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }

        val statusLabel = if (hide) "hidden (top bar flush at edge)" else "visible"
        addTerminalMessage(MessageType.SYSTEM, "System status bar is now $statusLabel")
    }

    fun toggleCameraNotchBridge() {
        val latestSettings = _uiState.value.userSettings
        val updatedSettings = latestSettings.copy(cameraNotchBridge = !latestSettings.cameraNotchBridge)
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }

        val statusLabel = if (updatedSettings.cameraNotchBridge) "enabled (cyberdeck bridge active)" else "disabled"
        addTerminalMessage(MessageType.SYSTEM, "Camera notch bridge is now $statusLabel")
    }

    fun setCameraNotchBridge(enabled: Boolean) {
        val latestSettings = _uiState.value.userSettings
        // Same early return as setHideSystemStatusBar: an unchanged value is not saved and not
        // logged.
        if (latestSettings.cameraNotchBridge == enabled) return

        val updatedSettings = latestSettings.copy(cameraNotchBridge = enabled)
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }

        val statusLabel = if (enabled) "enabled (cyberdeck bridge active)" else "disabled"
        addTerminalMessage(MessageType.SYSTEM, "Camera notch bridge is now $statusLabel")
    }

    /**
     * Scans for system camera packages and launches the preferred device camera.
     */
    fun launchCameraApp() {
        val ctx = getApplication<Application>()

        // 1. Resolve our cached app registry list for any installed camera app first.
        val matchedApp = _uiState.value.allApps.firstOrNull { app ->
            val pkgLower = app.packageName.lowercase()
            val lblLower = app.label.lowercase()
            // The match is broad: any label containing "cam" qualifies, so whichever matching app
            // comes first in allApps order is launched.
            pkgLower.contains("camera") ||
            lblLower == "camera" ||
            lblLower.contains("cam")
        }

        if (matchedApp != null) {
            launchApp(matchedApp)
            return
        }

        // 2. Fallback: launch system device camera intents directly if not found in cache.
        try {
            // The still-image camera intent is tried first. ACTION_IMAGE_CAPTURE is the second
            // attempt when the first start throws, and an error line is logged only when both
            // fail.
            val intent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            addTerminalMessage(MessageType.APP_LAUNCH, "Camera [Still Image]")
        } catch (e: Exception) {
            try {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
                addTerminalMessage(MessageType.APP_LAUNCH, "Camera [Capture]")
            } catch (e2: Exception) {
                addTerminalMessage(MessageType.ERROR, "No camera application found on device")
            }
        }
    }

    /**
     * Renders a system Toast displaying [message].
     */
    fun showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        // Cancelling the previous toast first means only the newest message stays on screen during
        // rapid calls.
        activeToast?.cancel()
        val toast = Toast.makeText(getApplication(), message, duration)
        toast.show()
        activeToast = toast
    }

    /**
     * Shows [message] in the workspace popup and clears it again after a short delay.
     */
    fun showWorkspacePopup(message: String) {
        // The popup and toasts do not overlap: any active toast is cancelled and forgotten, and
        // the previous auto-hide job is cancelled so its timer cannot clear this message.
        activeToast?.cancel()
        activeToast = null
        workspacePopupJob?.cancel()

        _uiState.update {
            it.copy(
                workspacePopupMessage = message
            )
        }

        // After 1200 ms the message is cleared, unless another popup or a dismiss cancels this job
        // first.
        workspacePopupJob = viewModelScope.launch {
            delay(1200)
            _uiState.update { it.copy(workspacePopupMessage = null) }
        }
    }

    /**
     * Closes the workspace switcher popup box.
     */
    fun dismissWorkspacePopup() {
        workspacePopupJob?.cancel()
        _uiState.update { it.copy(workspacePopupMessage = null) }
    }

    /**
     * Switches the active workspace to [workspaceIndex].
     */
    fun switchWorkspace(workspaceIndex: Int, showPopup: Boolean = false, isSuper: Boolean = false, fromKeyboard: Boolean = false) {
        // The app list is computed inside update from the state's own allApps and pinnedApps, so
        // the workspace, its list and the centered app change in one step.
        _uiState.update { state ->
            val excludedPackages = state.userSettings.workspaceExcludedPackages[workspaceIndex].orEmpty()
            val apps = resolveWorkspaceApps(workspaceIndex, state.allApps, state.pinnedApps, excludedPackages)
            state.copy(
                activeWorkspace = workspaceIndex,
                currentWorkspaceApps = apps,
                centeredCarouselApp = apps.firstOrNull()
            )
        }
        val wsName = when (workspaceIndex) {
            1 -> "Favorites"
            2 -> "Dev & Tools"
            3 -> "Comms & Chat"
            4 -> "Notifications Hub"
            5 -> "Curated News"
            else -> "Workspace $workspaceIndex"
        }
        addTerminalMessage(MessageType.SYSTEM, "Switched to Workspace $workspaceIndex [$wsName]")
        // Any one of the three flags shows the popup; the terminal line is logged either way.
        if (showPopup || isSuper || fromKeyboard) {
            showWorkspacePopup("Workspace $workspaceIndex: $wsName")
        }

        // Lazy-load notifications or news when switching into their panels
        if (workspaceIndex == 4) refreshNotifications()
        // News loads only when the list is empty and no load is running, so revisiting workspace 5
        // keeps the current articles. refreshNewsFeed forces a reload.
        if (workspaceIndex == 5 && _uiState.value.newsArticles.isEmpty() && !_uiState.value.isNewsLoading) {
            loadNewsArticles()
        }
    }

    /**
     * Removes app from a workspace.
     * For Favorites, the app is also marked as unpinned.
     */
    fun removeAppFromWorkspace(workspace: Int, app: AppInfo) {
        // The repository records the removal, and then settings are reloaded. pinnedApps is
        // rebuilt from the reloaded pinnedPackages, while isPinned is cleared in memory only when
        // the workspace is 1.
        settingsRepository.removeAppFromWorkspace(workspace, app.packageName)

        val newSettings = settingsRepository.loadSettings()
        val newExcluded = newSettings.workspaceExcludedPackages[workspace].orEmpty()
        val updatedAllApps = _uiState.value.allApps.map { a ->
            if (workspace == 1 && a.packageName == app.packageName) a.copy(isPinned = false) else a
        }
        val updatedPinned = updatedAllApps.filter { newSettings.pinnedPackages.contains(it.packageName) }
        val newWorkspaceApps = resolveWorkspaceApps(workspace, updatedAllApps, updatedPinned, newExcluded)
        _uiState.update {
            it.copy(
                userSettings = newSettings,
                allApps = updatedAllApps,
                pinnedApps = updatedPinned,
                currentWorkspaceApps = newWorkspaceApps,
                centeredCarouselApp = newWorkspaceApps.firstOrNull()
            )
        }
        // Workspace 5 has no name in this list and is logged as "Workspace 5".
        val wsName = when (workspace) {
            1 -> "Favorites"
            2 -> "Dev & Tools"
            3 -> "Comms & Chat"
            4 -> "Notifications Hub"
            else -> "Workspace $workspace"
        }
        addTerminalMessage(MessageType.SYSTEM, "Removed ${app.label} from $wsName")
    }

    /**
     * Restores an app back to a workspace.
     */
    fun restoreAppToWorkspace(workspace: Int, app: AppInfo) {
        settingsRepository.restoreAppToWorkspace(workspace, app.packageName)

        val newSettings = settingsRepository.loadSettings()
        val newExcluded = newSettings.workspaceExcludedPackages[workspace].orEmpty()
        // Unlike removal, every app's isPinned is recomputed from the reloaded pinnedPackages.
        val updatedAllApps = _uiState.value.allApps.map { a ->
            a.copy(isPinned = newSettings.pinnedPackages.contains(a.packageName))
        }
        val updatedPinned = updatedAllApps.filter { it.isPinned }
        val newWorkspaceApps = resolveWorkspaceApps(workspace, updatedAllApps, updatedPinned, newExcluded)
        _uiState.update {
            it.copy(
                userSettings = newSettings,
                allApps = updatedAllApps,
                pinnedApps = updatedPinned,
                currentWorkspaceApps = newWorkspaceApps,
                centeredCarouselApp = newWorkspaceApps.firstOrNull()
            )
        }
        addTerminalMessage(MessageType.SUCCESS, "Restored ${app.label} to Workspace $workspace")
    }

    /**
     * Restores removed preset apps for a workspace, or all workspaces when [workspace] is null.
     */
    fun resetWorkspaceExcluded(workspace: Int? = null) {
        // A null workspace resets every workspace. In either case, the lists are recomputed only
        // for the active workspace, the one on screen.
        settingsRepository.resetWorkspaceExcluded(workspace)

        val newSettings = settingsRepository.loadSettings()
        val activeWsIndex = _uiState.value.activeWorkspace
        val newExcluded = newSettings.workspaceExcludedPackages[activeWsIndex].orEmpty()
        val updatedAllApps = _uiState.value.allApps.map { a ->
            a.copy(isPinned = newSettings.pinnedPackages.contains(a.packageName))
        }
        val updatedPinned = updatedAllApps.filter { it.isPinned }
        val newWorkspaceApps = resolveWorkspaceApps(activeWsIndex, updatedAllApps, updatedPinned, newExcluded)
        _uiState.update {
            it.copy(
                userSettings = newSettings,
                allApps = updatedAllApps,
                pinnedApps = updatedPinned,
                currentWorkspaceApps = newWorkspaceApps,
                centeredCarouselApp = newWorkspaceApps.firstOrNull()
            )
        }
        val scope = if (workspace != null) "Workspace $workspace" else "all workspaces"
        addTerminalMessage(MessageType.SUCCESS, "Reset removed preset apps for $scope")
    }

    fun loadNewsArticles(feedUrl: String? = null, forceRefresh: Boolean = false) {
        // An explicit URL overrides the saved one, but the feed name is always taken from the
        // settings.
        val url = feedUrl ?: _uiState.value.userSettings.selectedNewsFeedUrl
        val name = _uiState.value.userSettings.selectedNewsFeedName
        viewModelScope.launch {
            // The loading flag is set and the old error cleared before fetching, so a previous
            // error disappears while the new request runs.
            _uiState.update { it.copy(isNewsLoading = true, newsError = null) }
            try {
                // The curated mix merges the user's selected feeds (or the defaults) into one list
                val mixMode = (url == "curated_mix" || url == CuratedTechFeeds.curatedMixFeed.url)
                // Mix mode works like this. The user's mixed feed URLs, or the defaults when none
                // are chosen, select feeds from the custom plus curated pool, with duplicate URLs
                // removed. If none of those URLs are in the pool, the first 6 feeds of the pool
                // are used. Example: two chosen URLs that both exist give those two feeds; three
                // URLs that are all unknown give the first 6 pool feeds.
                val fetched = if (mixMode) {
                    val settings = _uiState.value.userSettings
                    val selUrls = settings.mixedFeedUrls
                    val effective = selUrls.ifEmpty { CuratedTechFeeds.defaultMixedFeedUrls }
                    val pool = _uiState.value.customNewsFeeds + CuratedTechFeeds.allFeeds
                    val chosen = pool.filter { effective.contains(it.url) }.distinctBy { it.url }
                    val list = chosen.ifEmpty { pool.take(6) }
                    newsFeedService.fetchMixedFeeds(list, forceRefresh)
                } else {
                    newsFeedService.fetchFeed(url, name, forceRefresh)
                }
                // Fetched articles go through the same like and dislike ranking that runs after
                // votes, so the first list shown already reflects the stored preferences.
                val ranked = rankAndFilterArticles(fetched, _uiState.value.userSettings)
                _uiState.update {
                    it.copy(
                        isNewsLoading = false, newsArticles = ranked,
                        newsError = if (ranked.isEmpty()) "No articles returned from feed." else null
                    )
                }
            } catch (e: Exception) {
                // A thrown error clears the loading flag, keeps the previous articles, and shows
                // the exception message or a fixed fallback.
                _uiState.update { it.copy(isNewsLoading = false, newsError = e.message ?: "Failed to fetch news feed") }
            }
        }
    }

    /**
     * Example: "Rust compiler adds faster builds today" gives "rust", "compiler", "adds",
     * "faster", "builds". Words of 3 letters or fewer and stop words are dropped, and only the
     * first 5 are kept. toSet keeps their order, so the take(2) in dislikeArticle gets the first
     * two.
     */
    private fun extractKeywords(title: String): Set<String> {
        return title.lowercase()
            .split(Regex("[^a-zA-Z0-9]+"))
            .filter { it.length > 3 && !NEWS_STOP_WORDS.contains(it) }
            .take(5).toSet()
    }

    // Drops disliked articles, scores the rest by likes and sorts by score, then newest first
    private fun rankAndFilterArticles(articles: List<NewsArticle>, settings: UserSettings): List<NewsArticle> {
        val disLinks = settings.dislikedArticleIds
        val disSrcs = settings.dislikedSources
        val disKws = settings.dislikedKeywords
        val likedLinks = settings.likedArticleIds
        val likedSrcs = settings.likedSources
        val likedKws = settings.likedKeywords
        // Disliked sources match case-insensitively; disliked keywords match case-insensitively as
        // substrings anywhere in the title.
        return articles
            .filter { a -> !disLinks.contains(a.id) }
            .filter { a -> disSrcs.none { it.equals(a.sourceName, true) } }
            .filter { a -> disKws.none { kw -> a.title.contains(kw, true) } }
            .map { article ->
                val isLiked = likedLinks.contains(article.id)
                // Scoring: a liked article gets 200, a liked source 60, and each liked keyword
                // found as a whole title word 25. Example: an unliked article from a liked source
                // with two liked keywords scores 60 + 2 × 25 = 110. isDisliked is false because
                // disliked articles were already filtered out above.
                var score = 0
                if (isLiked) score += 200
                if (likedSrcs.any { it.equals(article.sourceName, true) }) score += 60
                val titleWords = article.title.lowercase().split(Regex("[^a-zA-Z0-9]+"))
                val kwMatches = likedKws.count { titleWords.contains(it.lowercase()) }
                score += kwMatches * 25
                // The sort below puts higher scores first and breaks ties by the parsed
                // publication date, newest first.
                article.copy(isLiked = isLiked, isDisliked = false, score = score)
            }
            .sortedWith { a, b ->
                if (a.score != b.score) b.score.compareTo(a.score)
                else newsFeedService.parseDateToMillis(b.pubDate).compareTo(newsFeedService.parseDateToMillis(a.pubDate))
            }
    }

    /**
     * Acts on the active workspace. Matching is a case-insensitive substring of label or package,
     * and the first hit wins. "remove" searches the workspace's own list before all apps;
     * "restore" searches all apps. For "reset", a non-numeric argument gives null, which resets
     * every workspace.
     */
    private fun handleWorkspaceCommand(subCommand: String, arg: String) {
        val ws = _uiState.value.activeWorkspace
        when (subCommand.lowercase()) {
            "remove" -> {
                if (arg.isBlank()) { addTerminalMessage(MessageType.ERROR, "Usage: :ws remove <app name>"); return }
                val app = _uiState.value.currentWorkspaceApps.find { it.label.contains(arg, true) || it.packageName.contains(arg, true) }
                    ?: _uiState.value.allApps.find { it.label.contains(arg, true) || it.packageName.contains(arg, true) }
                if (app != null) removeAppFromWorkspace(ws, app)
                else addTerminalMessage(MessageType.ERROR, "App not found: $arg")
            }
            "restore" -> {
                if (arg.isBlank()) { addTerminalMessage(MessageType.ERROR, "Usage: :ws restore <app name>"); return }
                val app = _uiState.value.allApps.find { it.label.contains(arg, true) || it.packageName.contains(arg, true) }
                if (app != null) restoreAppToWorkspace(ws, app)
                else addTerminalMessage(MessageType.ERROR, "App not found: $arg")
            }
            "reset" -> resetWorkspaceExcluded(arg.toIntOrNull())
            "list" -> {
                // Lists only workspaces with a non-empty exclusion set. Each entry shows the app
                // label when the package is still installed and the raw package name otherwise.
                val map = _uiState.value.userSettings.workspaceExcludedPackages
                if (map.isEmpty() || map.values.all { it.isEmpty() }) addTerminalMessage(MessageType.SYSTEM, "No preset apps removed from any workspace.")
                else {
                    addTerminalMessage(MessageType.SYSTEM, "Removed preset apps per workspace:")
                    map.forEach { (workspace, set) ->
                        if (set.isNotEmpty()) {
                            val labels = set.map { pkg -> _uiState.value.allApps.find { it.packageName == pkg }?.label ?: pkg }
                            addTerminalMessage(MessageType.SYSTEM, "  WS $workspace: ${labels.joinToString(", ")}")
                        }
                    }
                }
            }
            else -> {
                addTerminalMessage(MessageType.SYSTEM, "Workspace commands:")
                addTerminalMessage(MessageType.SYSTEM, "  :ws remove <app>   - Remove app from current workspace")
                addTerminalMessage(MessageType.SYSTEM, "  :ws restore <app>  - Restore removed app to current workspace")
                addTerminalMessage(MessageType.SYSTEM, "  :ws reset [1..3]   - Reset removed apps (current or all)")
                addTerminalMessage(MessageType.SYSTEM, "  :ws list           - Show list of removed apps")
            }
        }
    }

    fun toggleLikeArticle(article: NewsArticle) {
        val currentSettings = _uiState.value.userSettings
        // Liking an already liked article undoes the like. Unliking removes only the article id;
        // the source and keywords learned when it was liked stay in the settings.
        val isLiked = currentSettings.likedArticleIds.contains(article.id)
        
        val newLikedIds = currentSettings.likedArticleIds.toMutableSet()
        val newLikedSources = currentSettings.likedSources.toMutableSet()
        val newLikedKeywords = currentSettings.likedKeywords.toMutableSet()
        
        if (isLiked) {
            newLikedIds.remove(article.id)
            addTerminalMessage(MessageType.SYSTEM, "Unliked: ${article.title.take(30)}...")
        } else {
            newLikedIds.add(article.id)
            if (article.sourceName.isNotBlank()) {
                newLikedSources.add(article.sourceName)
            }
            // A new like also records the source, if present, and up to 5 title keywords.
            newLikedKeywords.addAll(extractKeywords(article.title))
            addTerminalMessage(MessageType.SUCCESS, "Liked: ${article.title.take(30)}... (+similar content)")
            showToast("Liked! Showing more like this.")
        }
        
        val newSettings = currentSettings.copy(
            likedArticleIds = newLikedIds,
            likedSources = newLikedSources,
            likedKeywords = newLikedKeywords
        )
        settingsRepository.saveSettings(newSettings)
        
        // The current list is re-ranked in place with the new settings; nothing is fetched again.
        _uiState.update { state ->
            val sorted = rankAndFilterArticles(state.newsArticles, newSettings)
            state.copy(
                userSettings = newSettings,
                newsArticles = sorted
            )
        }
    }

    fun dislikeArticle(article: NewsArticle) {
        val currentSettings = _uiState.value.userSettings
        
        val newDislikedIds = currentSettings.dislikedArticleIds.toMutableSet()
        val newDislikedSources = currentSettings.dislikedSources.toMutableSet()
        val newDislikedKeywords = currentSettings.dislikedKeywords.toMutableSet()
        
        newDislikedIds.add(article.id)
        if (article.sourceName.isNotBlank()) {
            newDislikedSources.add(article.sourceName)
        }
        // Only the first two title keywords are added, but the source is added whole, so every
        // later article from it is dropped. Because disliked keywords match as substrings,
        // disliking the "Rust compiler ..." title above also hides a title containing "trusted",
        // which contains "rust".
        newDislikedKeywords.addAll(extractKeywords(article.title).take(2))
        
        val newSettings = currentSettings.copy(
            dislikedArticleIds = newDislikedIds,
            dislikedSources = newDislikedSources,
            dislikedKeywords = newDislikedKeywords
        )
        settingsRepository.saveSettings(newSettings)
        
        _uiState.update { state ->
            val sorted = rankAndFilterArticles(state.newsArticles, newSettings)
            state.copy(
                userSettings = newSettings,
                newsArticles = sorted
            )
        }
        
        addTerminalMessage(MessageType.SYSTEM, "Hidden: ${article.title.take(30)}... (-less from ${article.sourceName})")
        showToast("Hidden. Showing less from ${article.sourceName}.")
    }

    fun toggleMixedFeedUrl(feedUrl: String) {
        val currentSettings = _uiState.value.userSettings
        val current = currentSettings.mixedFeedUrls.toMutableSet()
        
        // Membership flips: a URL already present is removed, an absent one is added.
        val isAdding = if (current.contains(feedUrl)) {
            current.remove(feedUrl)
            false
        } else {
            current.add(feedUrl)
            true
        }
        
        val newSettings = currentSettings.copy(
            mixedFeedUrls = current
        )
        settingsRepository.saveSettings(newSettings)
        _uiState.update { it.copy(userSettings = newSettings) }
        
        // Find feed name for terminal log
        val feedName = (CuratedTechFeeds.allFeeds + _uiState.value.customNewsFeeds)
            .find { it.url == feedUrl }?.name ?: feedUrl
            
        val actionText = if (isAdding) "Added to Curated Mix" else "Removed from Curated Mix"
        addTerminalMessage(MessageType.SYSTEM, "$actionText: $feedName")
        
        // A reload happens only while the mix is the selected feed; it runs with forceRefresh set.
        if (_uiState.value.userSettings.selectedNewsFeedUrl == "curated_mix" || _uiState.value.userSettings.selectedNewsFeedUrl == CuratedTechFeeds.curatedMixFeed.url) {
            loadNewsArticles("curated_mix", forceRefresh = true)
        }
    }

    fun selectNewsFeed(feed: NewsFeed) {
        // The selection is saved before loading starts, and the URL is also passed explicitly, so
        // the load does not depend on reading the saved settings back.
        val newSettings = _uiState.value.userSettings.copy(
            selectedNewsFeedUrl = feed.url,
            selectedNewsFeedName = feed.name
        )
        settingsRepository.saveSettings(newSettings)
        _uiState.update { it.copy(userSettings = newSettings) }
        loadNewsArticles(feed.url, forceRefresh = true)
        addTerminalMessage(MessageType.SYSTEM, "Active tech feed: ${feed.name}")
    }

    fun refreshNewsFeed() {
        loadNewsArticles(_uiState.value.userSettings.selectedNewsFeedUrl, forceRefresh = true)
        addTerminalMessage(MessageType.SYSTEM, "Refreshing ${_uiState.value.userSettings.selectedNewsFeedName} feed...")
    }

    fun addCustomNewsFeed(name: String, url: String) {
        val feed = NewsFeed(
            name = name,
            url = url,
            category = "Custom",
            isCustom = true
        )
        // A feed with the same URL is replaced, and the new one goes first. The whole list is
        // serialized with the four keys that parseSavedCustomFeeds reads; isCustom is not stored
        // because parsing sets it.
        val currentCustom = _uiState.value.customNewsFeeds.toMutableList()
        // Remove any existing feed with the same url
        currentCustom.removeAll { it.url == url }
        currentCustom.add(0, feed) // put newest at top
        
        // Serialize the list to JSON for the saved settings
        val serializedArr = JSONArray()
        currentCustom.forEach { f ->
            val obj = JSONObject()
            obj.put("name", f.name)
            obj.put("url", f.url)
            obj.put("description", f.description)
            obj.put("category", f.category)
            serializedArr.put(obj)
        }
        
        // Adding a feed also selects it and loads it with forceRefresh.
        val newSettings = _uiState.value.userSettings.copy(
            selectedNewsFeedUrl = url,
            selectedNewsFeedName = name,
            customNewsFeedsJson = serializedArr.toString()
        )
        settingsRepository.saveSettings(newSettings)
        _uiState.update { 
            it.copy(
                userSettings = newSettings, 
                customNewsFeeds = currentCustom
            ) 
        }
        loadNewsArticles(url, forceRefresh = true)
        addTerminalMessage(MessageType.SYSTEM, "Added custom feed: $name")
    }

    fun openNewsArticle(article: NewsArticle) {
        try {
            // Opens the link with ACTION_VIEW. A malformed link, or a device with no handler for
            // it, ends in the catch and is logged as an error.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(article.link)).apply {
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            getApplication<Application>().startActivity(intent)
            addTerminalMessage(MessageType.SYSTEM, "Opened: ${article.title.take(35)}...")
        } catch (e: Exception) {
            addTerminalMessage(MessageType.ERROR, "Could not open link: ${e.message}")
        }
    }

    fun toggleSuper() {
        _uiState.update { it.copy(isSuperActive = !it.isSuperActive) }
    }

    fun setSuperActive(active: Boolean) {
        _uiState.update { it.copy(isSuperActive = active) }
    }

    /**
     * Public entry point to the private terminal log, always as a SYSTEM message.
     */
    fun logSystemMessage(text: String) {
        addTerminalMessage(MessageType.SYSTEM, text)
    }

    fun openAppLauncher() {
        // filteredApps is reset to allApps so the launcher opens unfiltered. openRofi and
        // openAppDrawer both route here, so showAppDrawer and showRofi are cleared and only
        // showAppLauncher is set.
        _uiState.update {
            it.copy(
                filteredApps = it.allApps,
                showAppLauncher = true,
                showAppDrawer = false,
                showRofi = false
            )
        }
    }

    fun dismissAppLauncher() {
        _uiState.update { it.copy(showAppLauncher = false, showAppDrawer = false, showRofi = false) }
    }

    fun openRofi() {
        openAppLauncher()
    }

    fun dismissRofi() {
        dismissAppLauncher()
    }

    fun openAppDrawer() {
        openAppLauncher()
    }

    fun dismissAppDrawer() {
        dismissAppLauncher()
    }

    fun openAssignShortcut(app: AppInfo) {
        _uiState.update { it.copy(assigningShortcutApp = app) }
    }

    fun dismissAssignShortcut() {
        _uiState.update { it.copy(assigningShortcutApp = null) }
    }

    /**
     * Opening the picker also starts a wallpaper search for the previewed or current theme.
     */
    fun openThemePicker(startTab: Int = 0) {
        _uiState.update { it.copy(showThemePicker = true, themePickerInitialTab = startTab) }
        loadMatchedWallpapers()
    }

    fun dismissThemePicker() {
        _uiState.update { it.copy(showThemePicker = false) }
    }

    fun openFirstRunSetup(initialStep: Int = 1) {
        _uiState.update { it.copy(showFirstRunSetup = true, setupModalInitialStep = initialStep) }
    }

    fun dismissFirstRunSetup() {
        updateUserSettings(_uiState.value.userSettings.copy(isFirstRunDone = true))
        _uiState.update { it.copy(showFirstRunSetup = false) }
    }

    fun openNewsFeedPicker() {
        _uiState.update { it.copy(showNewsFeedPicker = true) }
    }

    fun dismissNewsFeedPicker() {
        _uiState.update { it.copy(showNewsFeedPicker = false) }
    }

    // Uninstall request actions
    fun requestRemoveApp(app: AppInfo) {
        // Only marks the app in state; the removal itself is done by uninstallApp.
        _uiState.update { it.copy(
            appPendingRemoval = app
        ) }
    }

    fun dismissRemoveApp() {
        _uiState.update { it.copy(
            appPendingRemoval = null
        ) }
    }

    // Theme Selection
    fun selectTheme(theme: VelvadorThemeDefinition, applyWallpaper: Boolean = true) {
        // Selecting a theme ends any Paletty preview, hands the theme to themeConfigManager, and
        // starts a wallpaper search for it.
        _uiState.update { it.copy(
            previewingPalettyTheme = null
        ) }
        themeConfigManager.setTheme(theme)
        loadMatchedWallpapers(theme)

        // Download and set the home wallpaper for extended themes
        if (applyWallpaper && theme.isExtended) {
            // Strip the id's prefix and variant suffixes to get the wallpaper slug
            val slug = theme.id
                .removePrefix("100-")
                .removeSuffix("-oled")
                .removeSuffix("-day")
                .removeSuffix("-day-high-contrast")
                .removeSuffix("-high-contrast")
            
            // The slug is the id with its "100-" prefix and variant suffix removed. Example:
            // "100-harbor-oled" becomes "harbor-oled" and then "harbor". The scale mode and
            // surface color are read now, before the coroutine starts.
            val settings = _uiState.value.userSettings
            val targetMode = settings.wallpaperScaleMode
            val bgColor = theme.colors.surface.toArgb()
            
            viewModelScope.launch {
                addTerminalMessage(MessageType.SYSTEM, "Pulling wallpaper for ${theme.name} from GitHub [${targetMode.shortLabel}]...")
                val result = wallpaperService.downloadAndSetWallpaper(
                    slug = slug,
                    variant = theme.variant,
                    motif = theme.motif,
                    scaleMode = targetMode,
                    backgroundColorInt = bgColor,
                    wallpaperUrl = theme.wallpaperUrl,
                    wallpapers = theme.wallpapers
                )
                // A failed download only logs that the colors were applied; the theme itself was
                // already set above either way.
                if (result.isSuccess) {
                    addTerminalMessage(MessageType.SUCCESS, "Home wallpaper scaled & set (${targetMode.shortLabel}): #${String.format("%02d", theme.index)} ${theme.name}")
                    showToast("Home wallpaper set for ${theme.name}!")
                } else {
                    addTerminalMessage(MessageType.SYSTEM, "Applied theme colors.")
                }
            }
        }
    }

    // Theme Wallpaper set
    fun applyThemeWallpaper(theme: VelvadorThemeDefinition) {
        // Only extended themes have downloadable wallpapers; standard ones stop here with a toast.
        if (!theme.isExtended) {
            showToast("Standard themes use transparent background")
            return
        }

        val slug = theme.id
            .removePrefix("100-")
            .removeSuffix("-oled")
            .removeSuffix("-day")
            .removeSuffix("-day-high-contrast")
            .removeSuffix("-high-contrast")
        
        val settings = _uiState.value.userSettings
        val targetMode = settings.wallpaperScaleMode
        val bgColor = theme.colors.surface.toArgb()
        
        // The same download as in selectTheme, but reported mostly through toasts, including the
        // failure message.
        viewModelScope.launch {
            showToast("Applying wallpaper for ${theme.name} [${targetMode.shortLabel}]...")
            val result = wallpaperService.downloadAndSetWallpaper(
                slug = slug,
                variant = theme.variant,
                motif = theme.motif,
                scaleMode = targetMode,
                backgroundColorInt = bgColor,
                screenshotUrl = "",
                wallpaperUrl = theme.wallpaperUrl,
                wallpapers = theme.wallpapers
            )
            if (result.isSuccess) {
                showToast("Home wallpaper scaled & set: ${theme.name}!")
                addTerminalMessage(MessageType.SUCCESS, "Home wallpaper set [${targetMode.shortLabel}]: ${theme.name}")
            } else {
                showToast("Failed to download wallpaper: ${result.exceptionOrNull()?.message}")
            }
        }
    }

    // Paletty Random Fetch
    fun fetchRandomPalettyTheme(dismissModal: Boolean = true) {
        viewModelScope.launch {
            // The rolling flag is set before fetching. With dismissModal false, the theme picker
            // stays open.
            _uiState.update { it.copy(
                isRollingPaletty = true,
                showThemePicker = if (dismissModal) false else it.showThemePicker
            ) }
            try {
                val fetched = palettyRepo.fetchRandomPalette()
                // The rolled palette is shown by setting previewingPalettyTheme and currentTheme
                // in state only; themeConfigManager is not told about it. cancelPreviewTheme can
                // therefore restore the manager's theme, and the preview is lost unless it is
                // saved.
                _uiState.update { it.copy(
                    previewingPalettyTheme = fetched,
                    currentTheme = fetched,
                    isRollingPaletty = false
                ) }
                loadMatchedWallpapers(fetched)
                addTerminalMessage(MessageType.SYSTEM, "⠾ Previewing Paletty theme: ${fetched.name}")
            } catch (e: Exception) {
                _uiState.update { it.copy(isRollingPaletty = false) }
                addTerminalMessage(MessageType.ERROR, "Could not roll Paletty theme: ${e.message}")
            }
        }
    }

    fun savePreviewingTheme() {
        // With no preview active, nothing happens. Saving adds the palette to the custom themes
        // and keeps it shown as currentTheme.
        val previewing = _uiState.value.previewingPalettyTheme
        if (previewing != null) {
            themeConfigManager.saveCustomTheme(previewing)
            val updatedThemes = themeConfigManager.loadSavedCustomThemes()
            _uiState.update { it.copy(
                savedCustomThemes = updatedThemes,
                previewingPalettyTheme = null,
                currentTheme = previewing
            ) }
            addTerminalMessage(MessageType.SUCCESS, "⡺ Saved theme '${previewing.name}' to custom themes")
        }
    }

    fun cancelPreviewTheme() {
        // The preview did not touch the manager's current theme, so that theme is the one
        // restored, and wallpaper results are reloaded for it.
        val selected = themeConfigManager.getCurrentTheme().value
        _uiState.update { it.copy(
            previewingPalettyTheme = null,
            currentTheme = selected
        ) }
        loadMatchedWallpapers(selected)
        addTerminalMessage(MessageType.SYSTEM, "- Cancelled theme preview")
    }

    fun deleteCustomTheme(id: String) {
        // After deletion, the current theme is read again from the manager, not kept from state.
        themeConfigManager.deleteCustomTheme(id)
        val updated = themeConfigManager.loadSavedCustomThemes()
        _uiState.update { it.copy(
            savedCustomThemes = updated,
            currentTheme = themeConfigManager.getCurrentTheme().value
        ) }
        addTerminalMessage(MessageType.SYSTEM, "- Deleted custom theme")
    }

    fun loadMatchedWallpapers(
        theme: VelvadorThemeDefinition? = null,
        category: String? = null,
        tolerance: Float? = null,
        metric: String? = null
    ) {
        // With no theme given, a previewed palette takes priority over the current theme.
        val targetTheme = theme ?: _uiState.value.previewingPalettyTheme ?: _uiState.value.currentTheme
        // Category rules: "ALL" in any case means no filter, null keeps the current filter, and
        // any other text replaces it. Example: setWallpaperCategoryFilter(null) sends "ALL", which
        // clears the filter.
        val cat = when {
            category.equals("ALL", ignoreCase = true) -> null
            category == null -> _uiState.value.wallpaperCategoryFilter
            else -> category
        }
        val tol = tolerance ?: _uiState.value.wallpaperTolerance
        val distMetric = metric ?: _uiState.value.wallpaperDistanceMetric

        // resolveThemeColorQuery returns either a preset name or a hex palette. The flag changes
        // only the description shown in the UI; the same colors value is sent to the search either
        // way.
        val (colors, isPreset) = wallpaperApiService.resolveThemeColorQuery(targetTheme)
        val queryDescription = if (isPreset) {
            "preset '$colors'"
        } else {
            "hex palette ($colors)"
        }

        viewModelScope.launch {
            // The chosen category, tolerance and metric are stored before the search, so they
            // become the defaults for later calls even if the search fails.
            _uiState.update {
                it.copy(
                    isSearchingWallpapers = true,
                    wallpaperCategoryFilter = cat,
                    wallpaperTolerance = tol,
                    wallpaperDistanceMetric = distMetric,
                    wallpaperSearchError = null,
                    wallpaperQueryDescription = queryDescription
                )
            }
            // Asks for up to 24 results. An empty success is reported as an error message that
            // names the tolerance used.
            wallpaperApiService.searchWallpapers(
                colorQuery = colors,
                tolerance = tol,
                distanceMetric = distMetric,
                category = cat,
                limit = 24
            ).fold(
                onSuccess = { items ->
                    _uiState.update {
                        it.copy(
                            matchedWallpapers = items,
                            isSearchingWallpapers = false,
                            wallpaperSearchError = if (items.isEmpty()) "No wallpapers matched within tolerance $tol" else null
                        )
                    }
                },
                onFailure = { err ->
                    _uiState.update {
                        it.copy(
                            isSearchingWallpapers = false,
                            wallpaperSearchError = "API Error: " + (err.message ?: "Failed to reach wallpaper API")
                        )
                    }
                }
            )
        }
    }

    fun setWallpaperCategoryFilter(category: String?) {
        loadMatchedWallpapers(category = category ?: "ALL")
    }

    fun setWallpaperTolerance(tolerance: Float) {
        loadMatchedWallpapers(tolerance = tolerance)
    }

    fun toggleWallpaperDistanceMetric() {
        // Flips between the two metric names; any value other than "ciede2000" becomes
        // "ciede2000".
        val newMetric = if (_uiState.value.wallpaperDistanceMetric == "ciede2000") {
            "euclidean"
        } else {
            "ciede2000"
        }
        loadMatchedWallpapers(metric = newMetric)
    }

    fun fetchAndApplyThemeWallpaper(theme: VelvadorThemeDefinition? = null, category: String? = null) {
        val targetTheme = theme ?: _uiState.value.previewingPalettyTheme ?: _uiState.value.currentTheme
        // Only the color query is used here; the preset flag is ignored.
        val (colors, _) = wallpaperApiService.resolveThemeColorQuery(targetTheme)
        
        val cat = category ?: _uiState.value.wallpaperCategoryFilter

        viewModelScope.launch {
            showToast("Matching wallpaper from Docker API for ${targetTheme.name}...")
            
            val tol = _uiState.value.wallpaperTolerance
            val distMetric = _uiState.value.wallpaperDistanceMetric

            val result = wallpaperApiService.searchWallpapers(
                colorQuery = colors,
                tolerance = tol,
                distanceMetric = distMetric,
                category = cat,
                limit = 12
            )
            val items = result.getOrNull()
            if (!items.isNullOrEmpty()) {
                // One of the first 3 results is chosen at random from up to 12 returned, so
                // repeated runs vary among the closest matches.
                val selected = items.take(3).random()
                val distText = selected.distanceScore?.let { "${String.format(Locale.US, "", it)}" } ?: ""
                applyWallpaperFromUrl(
                    url = selected.fullUrl,
                    title = "${targetTheme.name} [${selected.category.uppercase()}$distText]"
                )
            } else {
                // A failed request and an empty result share this path. When there is no
                // exception, the message says that nothing matched.
                val message = result.exceptionOrNull()?.message ?: "No matching wallpapers returned"
                showToast("Wallpaper API: $message", android.widget.Toast.LENGTH_LONG)
                addTerminalMessage(MessageType.ERROR, "Wallpaper API error: $message")
            }
        }
    }

    fun openMediaApp() {
        mediaPlaybackService.openMediaApp(getApplication())
    }

    fun toggleMediaPlayback() {
        mediaPlaybackService.togglePlayPause()
    }

    fun togglePlayPause() {
        toggleMediaPlayback()
    }

    fun updateWallpaperApiSettings(endpoint: String, token: String) {
        // Sanitize and normalize endpoint input
        var cleanedEndpoint = endpoint.trim().trimEnd(*charArrayOf())
        if (cleanedEndpoint.isNotBlank() && !cleanedEndpoint.startsWith("http://", ignoreCase = true) && !cleanedEndpoint.startsWith("https://", ignoreCase = true)) {
            cleanedEndpoint = "https://$cleanedEndpoint"
        }

        // Sanitize and strip 'Bearer ' prefix from token if provided with prefix
        var cleanedToken = token.trim()
        // A pasted "Bearer " prefix is removed by dropping its 7 characters and trimming the rest.
        // Example: "Bearer abc" keeps "abc".
        if (cleanedToken.startsWith("Bearer ", ignoreCase = true)) {
            cleanedToken = cleanedToken.substring(7).trim()
        }
        cleanedToken = cleanedToken.replace(Regex(""), "")

        val newSettings = _uiState.value.userSettings.copy(
            wallpaperApiEndpoint = cleanedEndpoint,
            wallpaperApiToken = cleanedToken
        )
        settingsRepository.saveSettings(newSettings)
        _uiState.update { it.copy(userSettings = newSettings) }
        // A blank endpoint is saved without starting a search.
        if (cleanedEndpoint.isNotBlank()) {
            loadMatchedWallpapers()
        }
    }

    fun applyWallpaperFromUrl(url: String, title: String = "Online Wallpaper") {
        // The scale mode and surface color are captured when the call is made, so a mode change
        // during the download does not affect it.
        val settings = _uiState.value.userSettings
        // Background color taken from the theme surface
        val bgColorInt = _uiState.value.currentTheme.colors.surface.toArgb()
        
        // Pass the API token only when downloading from the configured API endpoint
        val activeToken = if (settings.wallpaperApiEndpoint.trimEnd(*charArrayOf()).let { it.isNotBlank() && url.startsWith(it, ignoreCase = true) }) {
            // The token is sent only with downloads whose URL starts with the configured endpoint,
            // ignoring case; downloads from any other URL get a blank token.
            settings.wallpaperApiToken
        } else ""

        viewModelScope.launch {
            showToast("Downloading wallpaper: $title...")
            // fold turns success and failure each into a toast plus a terminal line.
            wallpaperService.downloadAndSetFromUrl(url, settings.wallpaperScaleMode, bgColorInt, activeToken).fold(
                onSuccess = {
                    showToast("Home wallpaper set: $title!")
                    addTerminalMessage(MessageType.SUCCESS, "Wallpaper applied [${settings.wallpaperScaleMode.shortLabel}]: $title")
                },
                onFailure = { err ->
                    val message = err.message ?: "Unknown error"
                    showToast("Failed to apply wallpaper: $message", android.widget.Toast.LENGTH_LONG)
                    addTerminalMessage(MessageType.ERROR, "Wallpaper error: $message")
                }
            )
        }
    }

    fun applyWallpaperFromUri(uri: Uri, label: String = "Local Image") {
        // Local images use the same scale mode and surface fill color as downloaded wallpapers.
        val userSettings = _uiState.value.userSettings
        val bgColor = _uiState.value.currentTheme.colors.surface.toArgb()
        viewModelScope.launch {
            showToast("Processing local image...")
            val result = wallpaperService.setFromLocalUri(
                uri,
                scaleMode = userSettings.wallpaperScaleMode,
                backgroundColorInt = bgColor
            )
            if (result.isSuccess) {
                showToast("Home wallpaper set from device: $label!")
                addTerminalMessage(MessageType.SUCCESS, "Local wallpaper applied [${userSettings.wallpaperScaleMode.shortLabel}]: $label")
            } else {
                val err = result.exceptionOrNull()?.message ?: "Unknown error"
                showToast("Failed to apply local wallpaper: $err", Toast.LENGTH_LONG)
                addTerminalMessage(MessageType.ERROR, "Local wallpaper error: $err")
            }
        }
    }

    /** Applies an opaque solid-color wallpaper. */
    fun applySolidWallpaper(colorInt: Int, label: String = "Solid Color") {
        // A solid color needs no scale mode or fill color, so only the color is passed.
        viewModelScope.launch {
            showToast("Applying solid wallpaper: $label...")
            val result = wallpaperService.setSolidColor(colorInt)
            if (result.isSuccess) {
                showToast("Solid wallpaper applied: $label!")
                addTerminalMessage(MessageType.SUCCESS, "Solid wallpaper applied: $label")
            } else {
                val err = result.exceptionOrNull()?.message ?: "Unknown error"
                showToast("Failed to apply solid wallpaper: $err", Toast.LENGTH_LONG)
                addTerminalMessage(MessageType.ERROR, "Solid wallpaper error: $err")
            }
        }
    }

    /** Applies an image resource as the wallpaper. */
    fun applyWallpaperFromResource(resId: Int, label: String = "Base Wallpaper") {
        val userSettings = _uiState.value.userSettings
        val bgColor = _uiState.value.currentTheme.colors.surface.toArgb()
        viewModelScope.launch {
            showToast("Applying base wallpaper: $label...")
            val result = wallpaperService.setFromResource(
                resId,
                scaleMode = userSettings.wallpaperScaleMode,
                backgroundColorInt = bgColor
            )
            if (result.isSuccess) {
                showToast("Base wallpaper applied: $label!")
                addTerminalMessage(MessageType.SUCCESS, "Base wallpaper applied [${userSettings.wallpaperScaleMode.shortLabel}]: $label")
            } else {
                val err = result.exceptionOrNull()?.message ?: "Unknown error"
                showToast("Failed to apply base wallpaper: $err", Toast.LENGTH_LONG)
                addTerminalMessage(MessageType.ERROR, "Base wallpaper error: $err")
            }
        }
    }

    fun toggleWallpaperScaleMode() {
        // FILL switches to FIT, and any other mode becomes FILL. For an extended current theme,
        // its wallpaper is downloaded again in the new mode; for other themes, the current
        // wallpaper stays.
        val newMode = if (_uiState.value.userSettings.wallpaperScaleMode == WallpaperScaleMode.FILL) {
            WallpaperScaleMode.FIT
        } else {
            WallpaperScaleMode.FILL
        }
        val updatedSettings = _uiState.value.userSettings.copy(wallpaperScaleMode = newMode)
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }
        addTerminalMessage(MessageType.SUCCESS, "Wallpaper scale mode: ${newMode.shortLabel} (${newMode.description})")
        showToast("Wallpaper mode: ${newMode.label}")
        
        // Re-apply the theme wallpaper for extended themes
        val currentTheme = _uiState.value.currentTheme
        if (currentTheme.isExtended) {
            applyThemeWallpaper(currentTheme)
        }
    }

    fun setWallpaperScaleMode(mode: WallpaperScaleMode) {
        // Applies the same re-download as the toggle, even when the mode did not change.
        val updatedSettings = _uiState.value.userSettings.copy(wallpaperScaleMode = mode)
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }
        addTerminalMessage(MessageType.SUCCESS, "Wallpaper scale mode: ${mode.shortLabel} (${mode.description})")
        showToast("Wallpaper mode: ${mode.label}")
        
        // Re-apply the theme wallpaper for extended themes
        val currentTheme = _uiState.value.currentTheme
        if (currentTheme.isExtended) {
            applyThemeWallpaper(currentTheme)
        }
    }

    

    /**
     * Triggers the notch animation by stamping its start time.
     */
    fun triggerNotchAnimation() {
        // Each call stores a new timestamp, so the value differs every time. StateFlow drops equal
        // values, so without a new value observers would see no change.
        _uiState.update { it.copy(notificationPulseTrigger = System.currentTimeMillis()) }
    }

    fun cycleClockStyle() {
        val currentStyle = _uiState.value.userSettings.clockStyle
        // The when lists both styles, so each style switches to the other.
        val nextStyle = when (currentStyle) {
            ClockStyle.BOXED -> ClockStyle.BRAILLE
            ClockStyle.BRAILLE -> ClockStyle.BOXED
        }
        setClockStyle(nextStyle)
    }

    fun setClockStyle(style: ClockStyle) {
        val updatedSettings = _uiState.value.userSettings.copy(clockStyle = style)
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }
        addTerminalMessage(MessageType.SUCCESS, "Clock style: ${style.label} [${style.chipLabel}]")
        showToast("Clock: ${style.label}")
    }

    fun refreshWeather(force: Boolean = true) {
        // force is passed to the service and also decides whether a toast appears; the terminal
        // gets a line either way.
        viewModelScope.launch {
            val settings = _uiState.value.userSettings
            addTerminalMessage(MessageType.SYSTEM, "Updating weather for ${settings.weatherCity.ifBlank { "current location" }}...")
            val weather = weatherService.fetchWeather(
                cityOverride = settings.weatherCity,
                useFahrenheit = settings.useFahrenheit,
                forceRefresh = force
            )
            _uiState.update { state ->
                state.copy(weatherInfo = weather)
            }
            // A null error counts as success. The output includes the icon, the temperature in the
            // chosen unit, humidity, and wind rounded to whole km/h.
            if (weather.error == null) {
                val tempStr = weather.formatTemp(settings.useFahrenheit)
                if (force) {
                    showToast("${weather.weatherIcon} $tempStr ${weather.condition} · ${weather.locationName} (${weather.humidityPercent}% hum, ${round(weather.windSpeedKmh).toInt()} km/h)")
                }
                addTerminalMessage(MessageType.SUCCESS, "${weather.weatherIcon} $tempStr ${weather.condition} in ${weather.locationName} (Humidity: ${weather.humidityPercent}%, Wind: ${round(weather.windSpeedKmh).toInt()} km/h)")
            } else {
                if (force) {
                    showToast("Weather: ${weather.error}")
                }
                addTerminalMessage(MessageType.ERROR, "Weather update failed: ${weather.error}")
            }
        }
    }

    // Fetches a weather forecast and prints it to the terminal
    fun showWeatherForecast() {
        viewModelScope.launch {
            val currentSettings = _uiState.value.userSettings
            val locationDesc = if (currentSettings.weatherCity.isNullOrBlank()) "current location" else currentSettings.weatherCity
            
            addTerminalMessage(MessageType.SYSTEM, "⠶ Fetching forecast for $locationDesc...")
            
            val weather = weatherService.fetchWeather(
                cityOverride = currentSettings.weatherCity,
                useFahrenheit = currentSettings.useFahrenheit,
                forceRefresh = true
            )
            
            // Update weather info
            _uiState.update {
                it.copy(
                    weatherInfo = weather
                )
            }
            
            // Three outcomes: a forecast with one line per day, a reported error, or no days and
            // no error.
            if (weather.error == null && weather.dailyForecasts.isNotEmpty()) {
                val sb = StringBuilder()
                sb.append("⠶ Weather Forecast for ${weather.locationName}:\n")
                weather.dailyForecasts.forEach { day ->
                    sb.append("• ").append(day.formatSummary(currentSettings.useFahrenheit)).append("\n")
                }
                addTerminalMessage(MessageType.SUCCESS, sb.toString().trim())
                showToast("Forecast: ${weather.locationName}")
            } else if (weather.error != null) {
                addTerminalMessage(MessageType.ERROR, "Forecast failed: ${weather.error}")
                showToast("Weather: ${weather.error}")
            } else {
                addTerminalMessage(MessageType.SYSTEM, "⠶ No forecast data available.")
            }
        }
    }

    // Saves the custom location for weather forecasts and triggers an immediate weather update
    fun setWeatherCity(city: String) {
        // The stored city is trimmed. The refresh that follows uses force, so it also shows a
        // toast.
        val updated = _uiState.value.userSettings.copy(
            weatherCity = city.trim()
        )
        settingsRepository.saveSettings(updated)
        _uiState.update {
            it.copy(
                userSettings = updated
            )
        }
        addTerminalMessage(
            MessageType.SUCCESS,
            if (city.isBlank()) "Weather set to auto-detect location" else "Weather location set to: $city"
        )
        refreshWeather(true)
    }

    // Toggles between Celsius and Fahrenheit, and immediately refreshes the weather metrics
    fun toggleTemperatureUnit() {
        val currentFahrenheit = _uiState.value.userSettings.useFahrenheit
        val updated = _uiState.value.userSettings.copy(
            useFahrenheit = !currentFahrenheit
        )
        settingsRepository.saveSettings(updated)
        _uiState.update {
            it.copy(
                userSettings = updated
            )
        }
        val unitName = if (updated.useFahrenheit) "Fahrenheit (°F)" else "Celsius (°C)"
        addTerminalMessage(MessageType.SUCCESS, "Temperature unit switched to $unitName")
        // Refreshes with force false: no toast, and forceRefresh false goes to the service.
        refreshWeather(false)
    }

    fun refreshSurfReport(force: Boolean = true) {
        viewModelScope.launch {
            val settings = _uiState.value.userSettings
            val spot = settings.surfSpotOverride.ifBlank { "current location" }
            addTerminalMessage(MessageType.SYSTEM, "Checking surf for $spot...")

            // The loading flag is set on the existing report, keeping its other values on screen.
            _uiState.update {
                it.copy(
                    surfInfo = it.surfInfo.copy(isLoading = true)
                )
            }

            // A null report ends the coroutine here, before any report update, toast or log line.
            val report = surfService.fetchSurfReport(
                spotOverride = settings.surfSpotOverride,
                forceRefresh = force
            ) ?: return@launch

            _uiState.update { it.copy(surfInfo = report) }

            // Success needs both no error and isAvailable(). The source tag shows whether the
            // values are observed or forecast.
            if (report.error == null && report.isAvailable()) {
                val sourceType = if (report.isObserved) "[Observed]" else "[Forecast]"
                val windLabel = if (report.formattedWind().isNotBlank()) " · ${report.formattedWind()}" else ""
                if (force) {
                    showToast("${report.formattedHeight()} ${report.surfRating}$windLabel · ${report.spotName} $sourceType")
                }
                addTerminalMessage(
                    MessageType.SUCCESS,
                    "Surf: ${report.formattedHeight()} ${report.surfRating}$windLabel at ${report.spotName} $sourceType (${report.source})"
                )
            } else {
                if (force) {
                    showToast("Surf: ${report.error ?: "Unavailable"}")
                }
                addTerminalMessage(MessageType.ERROR, "Surf update failed: ${report.error ?: "Unavailable"}")
            }
        }
    }

    fun setSurfSpot(spot: String) {
        val updated = _uiState.value.userSettings.copy(
            surfSpotOverride = spot.trim()
        )
        settingsRepository.saveSettings(updated)
        _uiState.update {
            it.copy(
                userSettings = updated
            )
        }
        addTerminalMessage(
            MessageType.SUCCESS,
            if (spot.isBlank()) "Surf spot set to auto-detect location" else "Surf spot set to: $spot"
        )
        refreshSurfReport(force = true)
    }

    fun toggleSurfReport() {
        val current = _uiState.value.userSettings
        // Turning the report on fetches at once; turning it off only saves. setClockSubWidget also
        // changes this flag.
        val updated = current.copy(showSurfReport = !current.showSurfReport)
        settingsRepository.saveSettings(updated)
        _uiState.update { it.copy(userSettings = updated) }
        addTerminalMessage(
            MessageType.SUCCESS,
            if (updated.showSurfReport) "Surf report widget enabled" else "Surf report widget disabled"
        )
        if (updated.showSurfReport) {
            refreshSurfReport(force = true)
        }
    }

    /**
     * Opens the surf report URL, preferring the Surfline app if it is installed,
     * otherwise any app that handles it. Falls back to a force refresh if anything fails.
     */
    fun onSurfClick() {
        val surf = _uiState.value.surfInfo
        val ctx = getApplication<Application>()
        val url = surf.reportUrl
        if (url.isNullOrBlank()) {
            // No URL handy – just refresh the report
            refreshSurfReport(force = true)
            return
        }
        try {
            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Prefer the Surfline app if it is installed
            val surflinePkg = "com.surfline.android"
            // getLaunchIntentForPackage is non-null only for an installed app with a launcher
            // entry; in that case the view intent is tied to that package.
            val installed = ctx.packageManager.getLaunchIntentForPackage(surflinePkg) != null
            if (installed) {
                viewIntent.setPackage(surflinePkg)
            }
            // If the preferred app cannot take the intent, the catch retries with no package set,
            // so any handler may open the URL. If that also fails, the report is refreshed
            // instead.
            ctx.startActivity(viewIntent)
        } catch (e: Exception) {
            // Fallback: open in any browser/handler
            try {
                val fallback = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ctx.startActivity(fallback)
            } catch (e2: Exception) {
                // Last resort: force a refresh
                refreshSurfReport(force = true)
            }
        }
    }

    fun refreshAlarms() {
        // Reads the next alarm synchronously on the caller's thread.
        val alarm = alarmService.getNextAlarm()
        _uiState.update { it.copy(nextAlarmInfo = alarm) }
    }

    fun refreshCalendarEvents() {
        val event = calendarEventService.getNextUpcomingEvent()
        _uiState.update { it.copy(calendarEventInfo = event) }
    }

    fun setClockSubWidget(widget: ClockSubWidget) {
        // showSurfReport follows the widget choice. Picking any other widget makes the surf loop
        // in init skip fetching, and picking SURF turns fetching on.
        val newSettings = _uiState.value.userSettings.copy(
            showSurfReport = widget == ClockSubWidget.SURF,
            clockSubWidget = widget
        )
        settingsRepository.saveSettings(newSettings)
        _uiState.update { it.copy(userSettings = newSettings) }

        when (widget) {
            ClockSubWidget.SURF -> refreshSurfReport(force = true)
            ClockSubWidget.NEWS -> {
                // News loads only if no articles are held; the other widgets refresh their data at
                // once.
                if (_uiState.value.newsArticles.isEmpty()) {
                    loadNewsArticles(newSettings.selectedNewsFeedUrl, false)
                }
            }
            ClockSubWidget.ALARM -> refreshAlarms()
            ClockSubWidget.CALENDAR -> refreshCalendarEvents()
            ClockSubWidget.NONE -> {}
        }

        addTerminalMessage(
            MessageType.SUCCESS,
            "Clock sub-widget set to: ${widget.label} [${widget.badge}]"
        )
        showToast("Widget: ${widget.label}")
    }

    fun cycleClockSubWidget() {
        val current = _uiState.value.userSettings.clockSubWidget
        val all = ClockSubWidget.values()
        // Cycles in enum declaration order and wraps from the last value back to the first.
        val next = all[(current.ordinal + 1) % all.size]
        setClockSubWidget(next)
    }

    // Sub-widget methods
    fun openClockSubWidget(widget: ClockSubWidget) {
        when (widget) {
            ClockSubWidget.NONE -> {}
            ClockSubWidget.ALARM -> alarmService.openAlarms()
            ClockSubWidget.CALENDAR -> {
                if (!calendarEventService.hasPermission()) {
                    requestCalendarPermission()
                } else {
                    // Without a current event, 0L is passed as the event id.
                    calendarEventService.openCalendar(_uiState.value.calendarEventInfo?.eventId ?: 0L)
                }
            }
            ClockSubWidget.NEWS -> {
                val firstArticle = _uiState.value.newsArticles.firstOrNull()
                if (firstArticle != null) {
                    openNewsArticle(firstArticle)
                } else {
                    loadNewsArticles(_uiState.value.userSettings.selectedNewsFeedUrl, forceRefresh = true)
                }
            }
            ClockSubWidget.SURF -> onSurfClick()
        }
    }
    fun cycleTheme() {
        themeConfigManager.cycleNextTheme()
    }
    fun openKeybindings() {
        _uiState.update { it.copy(showKeybindings = true) }
    }
    fun dismissKeybindings() { _uiState.update { it.copy(showKeybindings = false) } }
    fun clearPromptOrOverlays() {
        // Resets prompt text, focus, SMS mode and every overlay flag. The AI conversation and the
        // autocomplete lists are left as they are.
        _uiState.update { it.copy(promptText = "", showRofi = false, showAppDrawer = false, showAppLauncher = false, showKeybindings = false, showThemePicker = false, showNewsFeedPicker = false, appPendingRemoval = null, assigningShortcutApp = null, isSmsMode = false, isPromptFocused = false) }
    }

    fun cycleWorkspace() {
        val now = SystemClock.uptimeMillis()
        // Debounce: calls within 200 ms of the last accepted one do nothing.
        if (now - lastWorkspaceCycleTime >= 200L) {
            lastWorkspaceCycleTime = now
            // Workspaces 1 through 4 advance by one; 5, or any value outside 1..4, goes back to 1.
            // Example: 4 becomes 5, and 5 becomes 1.
            val nextWorkspace = if (_uiState.value.activeWorkspace in 1..4) _uiState.value.activeWorkspace + 1 else 1
            switchWorkspace(nextWorkspace, showPopup = true)
        }
    }
    fun handleHomeButton(cycleWorkspaceIfOnHome: Boolean = true) {
        // Open overlays are noted before clearing, so a press that closes something does not also
        // switch workspace. An open AI conversation counts as an overlay and is closed here.
        val isNonWorkspaceOverlay = _uiState.value.run {
            showAppLauncher || showRofi || showThemePicker || showKeybindings ||
            showFirstRunSetup || showAppDrawer || showNewsFeedPicker ||
            appPendingRemoval != null || assigningShortcutApp != null || isAiConversationOpen ||
            isSmsMode || promptText.isNotEmpty()
        }
        clearPromptOrOverlays()
        MainActivity.instance?.hideKeyboard()
        if (_uiState.value.isAiConversationOpen) closeAiConversation()

        if (isNonWorkspaceOverlay) return

        // Nothing was open, so cycle to the next workspace
        if (cycleWorkspaceIfOnHome) {
            cycleWorkspace()
        }
    }
    /**
     * Clears overlays without cycling, then switches to workspace 1 with no popup. If workspace 1
     * is already active, the switch is skipped.
     */
    fun dismissAllModalsAndReturnHome() {
        // First, hide any modals without cycling
        handleHomeButton(cycleWorkspaceIfOnHome = false)
        // Then, directly switch to workspace 1 (home) instead of cycling
        if (_uiState.value.activeWorkspace != 1) {
            switchWorkspace(1)
        }
    }
    /**
     * promptFocusRequestId changes on each call, so a repeated request registers as new even when
     * isPromptFocused is already true.
     */
    fun focusPrompt() { _uiState.update { it.copy(isPromptFocused = true, promptFocusRequestId = System.currentTimeMillis()) } }
    fun onBackgroundTap() {
        // Hides the keyboard and marks the prompt unfocused; the typed text stays.
        MainActivity.instance?.hideKeyboard()
        onPromptFocusChanged(false)
    }
    fun onPromptFocusChanged(focused: Boolean) {
        _uiState.update {
            it.copy(
                isPromptFocused = focused
            )
        }
    }
    fun focusAiPrompt() {
        // A minimized conversation is expanded, a closed one is opened, and an open one stays
        // open. For the ROCKETCHAT provider, the prompt is prefilled with that provider's command
        // prefix; otherwise it is emptied.
        if (_uiState.value.isAiConversationOpen && _uiState.value.isAiConversationMinimized) { expandAiConversation() }
        else if (!_uiState.value.isAiConversationOpen) { openAiConversation() }
        val prefix = if (_uiState.value.userSettings.aiProvider == AiModelProvider.ROCKETCHAT) "!agy " else ""
        _uiState.update { it.copy(isPromptFocused = true, promptText = prefix, promptFocusRequestId = System.currentTimeMillis()) }
    }

    // Rocket.Chat chat
    fun sendRocketChatMessage(message: String, channel: String = "development") {
        // Blank messages are ignored. The channel defaults to "development" and is shown with the
        // message as "#channel text" in the conversation.
        val trimmed = message.trim()
        if (trimmed.isBlank()) return
        val msg = AiChatMessage(sender = ChatSender.USER, content = "#$channel $trimmed")
        _uiState.update { it.copy(promptText = "", isAiConversationOpen = true, isAiConversationMinimized = false, isAiThinking = true, aiConversationMessages = it.aiConversationMessages + msg) }
        viewModelScope.launch {
            addTerminalMessage(MessageType.SYSTEM, "Sending to Rocket.Chat #$channel...")
            val response = agentEngine.sendToRocketChat(trimmed, channel)
            val aiMsg = AiChatMessage(sender = ChatSender.AGENT, content = response)
            _uiState.update { it.copy(aiConversationMessages = it.aiConversationMessages + aiMsg, isAiThinking = false) }
            addTerminalMessage(MessageType.AGENT, response)
        }
    }
    fun fetchRocketChatLastMessage(channel: String = "development") {
        // Unlike sending, no user message is added; only the agent's reply is appended.
        _uiState.update { it.copy(promptText = "", isAiConversationOpen = true, isAiConversationMinimized = false, isAiThinking = true) }
        viewModelScope.launch {
            addTerminalMessage(MessageType.SYSTEM, "Fetching latest message from #$channel...")
            val response = agentEngine.getRocketChatLastMessage(channel)
            val aiMsg = AiChatMessage(sender = ChatSender.AGENT, content = response)
            _uiState.update { it.copy(aiConversationMessages = it.aiConversationMessages + aiMsg, isAiThinking = false) }
            addTerminalMessage(MessageType.AGENT, response)
        }
    }

    // Agent terminal messages
    private fun addTerminalMessage(type: MessageType, content: String) {
        val msg = TerminalMessage(type = type, text = content)
        // Keeps only the newest 50 lines. Example: appending to a full log of 50 drops the oldest
        // line. The append uses the list inside update, so lines logged from several coroutines
        // are not lost.
        _uiState.update { current -> current.copy(terminalMessages = (current.terminalMessages + msg).takeLast(50)) }
    }
}
