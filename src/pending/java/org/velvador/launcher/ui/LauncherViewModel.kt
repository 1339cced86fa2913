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

/**
 * Owns all launcher services and combines their flows and polling loops into one LauncherUiState.
 * Every loop runs in viewModelScope and stops when the ViewModel is cleared.
 */
class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private var activeToast: Toast? = null
    private var lastWorkspaceCycleTime = 0L
    private var workspacePopupJob: Job? = null

    // Services
    private val settingsRepository = SettingsRepository(application)
    private val appDiscoveryService = AppDiscoveryService(application)
    private val contactsService = ContactsService(application)
    val systemMonitorService = SystemMonitorService(application)
    val wallpaperService = WallpaperService(application)
    val weatherService = WeatherService(application)
    val surfService = SurfService(application, weatherService)
    private val newsFeedService = NewsFeedService()
    val mediaPlaybackService = MediaPlaybackService(application)
    val notificationHubService = NotificationHubService(application)
    private val alarmService = AlarmService(application)
    private val calendarEventService = CalendarEventService(application)
    private val themeConfigManager = ThemeConfigManager(application)
    private val palettyRepo = PalettyThemeRepository(application)
    /**
     * These lambdas read _uiState, which is declared further down. They are safe only if invoked
     * after construction, and each call reads the current settings, so endpoint or token changes
     * apply without rebuilding the service.
     */
    private val wallpaperApiService = WallpaperApiService(
        getApiEndpoint = { _uiState.value.userSettings.wallpaperApiEndpoint },
        getApiToken = { _uiState.value.userSettings.wallpaperApiToken }
    )
    /**
     * The engine gets the settings loaded at construction time, while weather and surf come
     * through lambdas that always read the latest UI state.
     */
    private val agentEngine = AgentEngine(
        context = application,
        settings = settingsRepository.loadSettings(),
        weatherService = weatherService,
        getWeatherInfo = { _uiState.value.weatherInfo },
        getSurfInfo = { _uiState.value.surfInfo }
    )
    val aiUsageTracker = agentEngine.aiUsageTracker

    /**
     * With extraBufferCapacity 16 and the default SUSPEND overflow, tryEmit succeeds while up to
     * 16 commands wait for a slow collector and returns false after that.
     */
    private val carouselCommands = kotlinx.coroutines.flow.MutableSharedFlow<CarouselNavCommand>(extraBufferCapacity = 16)
    private val appLauncherNavCommands = kotlinx.coroutines.flow.MutableSharedFlow<Int>(extraBufferCapacity = 16)
    private val rofiNavCommands = kotlinx.coroutines.flow.MutableSharedFlow<Int>(extraBufferCapacity = 16)
    private val appDrawerNavCommands = kotlinx.coroutines.flow.MutableSharedFlow<Int>(extraBufferCapacity = 16)

    private val _uiState = MutableStateFlow(
        LauncherUiState(
            userSettings = settingsRepository.loadSettings(),
            showOnboarding = !settingsRepository.loadSettings().isFirstRunDone,
            savedCustomNewsFeeds = parseSavedCustomFeeds(settingsRepository.loadSettings().customNewsFeedsJson)
        )
    )
    val uiState = _uiState.asStateFlow()

    init {
        // Apply the dark gradient wallpaper once on first launch when no theme has been saved yet
        val prefs = application.getSharedPreferences("velvador_prefs", android.content.Context.MODE_PRIVATE)
        val isFirstLaunchWithoutSavedTheme = !prefs.contains("selected_theme_id")
        // Both flags are written only after the wallpaper call returns, so if it fails or is
        // cancelled, the next launch tries again.
        if (isFirstLaunchWithoutSavedTheme && !prefs.getBoolean("nes_default_wallpaper_applied_v155", false)) {
            viewModelScope.launch {
                wallpaperService.setDarkGradientWallpaper()
                prefs.edit().putBoolean("nes_default_wallpaper_applied_v155", true).putBoolean("solid_default_wallpaper_applied_v1435", true).apply()
            }
        }

        // Hide the system status bar by default once; later launches keep whatever the user chose
        val userPrefs = application.getSharedPreferences("velvador_user_settings", android.content.Context.MODE_PRIVATE)
        if (!userPrefs.getBoolean("status_bar_hidden_default_v1438", false)) {
            // _uiState was built from settings loaded before this write, so the in-memory copy is
            // patched to match what was just saved.
            userPrefs.edit().putBoolean("hide_system_status_bar", true).putBoolean("status_bar_hidden_default_v1438", true).apply()
            val updatedSettings = _uiState.value.userSettings.copy(hideSystemStatusBar = true)
            _uiState.update { it.copy(userSettings = updatedSettings) }
        }

        viewModelScope.launch {
            themeConfigManager.currentTheme.collect { theme ->
                _uiState.update { it.copy(currentTheme = theme) }
            }
        }
        _uiState.update { it.copy(savedCustomPalettes = themeConfigManager.loadSavedCustomThemes()) }

        viewModelScope.launch {
            mediaPlaybackService.mediaInfo.collect { mediaInfo ->
                _uiState.update { it.copy(mediaInfo = mediaInfo) }
            }
        }

        viewModelScope.launch {
            var lastGroupCount = -1
            notificationHubService.groupedNotifications.collect { grouped ->
                _uiState.update { state -> state.copy(groupedNotifications = grouped) }
                lastGroupCount = grouped.size
            }
        }
        viewModelScope.launch {
            // The delay runs inside collect, so a trigger that arrives during an 800 ms pulse is
            // handled only after the pulse ends. Values of 0 or less never pulse.
            notificationHubService.notificationArrivalTrigger.collect { trigger ->
                if (trigger > 0L) {
                    _uiState.update { it.copy(notificationPulseActive = true) }
                    delay(800)
                    _uiState.update { it.copy(notificationPulseActive = false) }
                }
            }
        }
        viewModelScope.launch {
            notificationHubService.hasPermission.collect { hasPerm ->
                _uiState.update { it.copy(hasNotificationPermission = hasPerm) }
            }
        }
        viewModelScope.launch {
            notificationHubService.isDemoMode.collect { isDemo ->
                _uiState.update { it.copy(isDemoMode = isDemo) }
            }
        }

        // Poll system stats every 2 seconds
        viewModelScope.launch {
            // Media sessions are refreshed on the same 2-second cadence as the stats. The loop has
            // no exit, and only scope cancellation stops it.
            while (true) {
                val stats = systemMonitorService.getLiveStats()
                val aiStats = aiUsageTracker.getStats()
                mediaPlaybackService.refreshMediaSessions()
                _uiState.update { it.copy(liveStats = stats, aiStats = aiStats) }
                delay(2000)
            }
        }

        // Fetch weather every 30 minutes (1,800,000 ms)
        viewModelScope.launch {
            while (true) {
                // Settings are read again on every pass, so turning weather on or off takes effect
                // only at the next pass, up to 30 minutes later. When it is off, the last
                // weatherInfo stays in state.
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
                // As with weather, surfSpotOverride and the toggle are picked up only on the next
                // 30-minute pass.
                val settings = _uiState.value.userSettings
                if (settings.showSurfReport) {
                    val surf = surfService.fetchSurfReport(settings.surfSpotOverride)
                    _uiState.update { it.copy(surfInfo = surf) }
                }
                delay(30 * 60 * 1000)
            }
        }

        // Poll active alarms every minute, refresh calendar events every 5 minutes
        viewModelScope.launch {
            while (true) {
                refreshAlarms()
                // 60000 ms is one minute. Calendar events below use 300000 ms, which is five
                // minutes.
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
        checkContactsPermission()
        refreshPermissionsState()
        refreshAlarms()
        refreshCalendarEvents()

        // Load the selected news feed if the clock sub-widget is News
        if (_uiState.value.userSettings.clockSubWidget == ClockSubWidget.NEWS) {
            // News is loaded only when the launcher starts with the News sub-widget selected.
            loadNewsArticles(_uiState.value.userSettings.selectedNewsFeedUrl, false)
        }
    }

    /**
     * Property initializers and init blocks run in source order, so this set is still null while
     * the init block above runs. Anything called from init, such as loadNewsArticles, must not
     * read it before construction finishes.
     */
    private val NEWS_STOP_WORDS = setOf(
        "the", "and", "for", "with", "that", "this", "from", "about", "into", "over", "after", "more", "some",
        "what", "when", "where", "which", "will", "would", "could", "should", "have", "been", "here", "there",
        "then", "them", "these", "those", "just", "like"
    )

}
