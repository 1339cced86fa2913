package org.velvador.launcher.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.SettingsRepository
import org.velvador.launcher.service.AlarmService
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

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    val weatherService = WeatherService(application)
    val systemMonitorService = SystemMonitorService(application)
    val wallpaperService = WallpaperService(application)
    val surfService = SurfService(application)
    val newsFeedService = NewsFeedService(application)
    val mediaPlaybackService = MediaPlaybackService(application)
    val notificationHubService = NotificationHubService(application)
    val alarmService = AlarmService(application)
    val calendarEventService = CalendarEventService(application)
    val contactsService = ContactsService(application)
    val settingsRepository = SettingsRepository(application)
    val wallpaperApiService = WallpaperApiService(application)
    val agentEngine = org.velvador.launcher.agent.AgentEngine(application)
    val aiUsageTracker = org.velvador.launcher.service.AiUsageTracker(application)

    /**
     * With collectors present, up to 4 commands queue before emit suspends. With no collector,
     * emit returns at once and the command is dropped, so callers check subscriptionCount where
     * that matters.
     */
    val carouselCommands = MutableSharedFlow<CarouselNavCommand>(extraBufferCapacity = 4)

    val appLauncherNavCommands = MutableSharedFlow<Int>(extraBufferCapacity = 4)

    val rofiNavCommands = MutableSharedFlow<Int>(extraBufferCapacity = 4)

    val appDrawerNavCommands = MutableSharedFlow<Int>(extraBufferCapacity = 4)

    private val _uiState = MutableStateFlow(LauncherUiState())

    // On workspace 4 (notifications) the arrows move through notifications instead of the carousel.
    fun scrollCarouselLeft() {
        if (_uiState.value.activeWorkspace == 4) {
            navigateNotificationItem(-1)
            return
        }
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

    fun scrollCarouselUp() {
        // On workspace 4, up and down move between notification groups, and left and right move
        // within a group.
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

    fun navigateAppLauncher(delta: Int) {
        viewModelScope.launch {
            appLauncherNavCommands.emit(delta)
            // Route the same command to the rofi and app drawer pickers.
            rofiNavCommands.emit(delta)
            appDrawerNavCommands.emit(delta)
        }
    }

    fun navigateRofi(delta: Int) {
        // All three pickers receive every delta, whichever entry point is called.
        navigateAppLauncher(delta)
    }

    fun navigateAppDrawer(delta: Int) {
        navigateAppLauncher(delta)
    }

    fun navigateSearchList(delta: Int) {
        val itemCount = _uiState.value.searchItems.size
        // coerceIn(0, -1) would throw IllegalArgumentException, so an empty list returns early.
        if (itemCount == 0) return
        _uiState.update {
            // Clamps rather than wraps: index 2, delta 5, 4 items gives 3; index 0, delta -1 stays
            // 0.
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
            val app = _uiState.value.centeredCarouselApp ?: _uiState.value.currentWorkspaceApps.firstOrNull()
            app?.let { launchApp(it) }
        }
    }

    fun navigateNotificationGroup(delta: Int) {
        val groups = _uiState.value.notificationGroups
        if (groups.isEmpty()) return
        val newIndex = (_uiState.value.highlightedNotificationGroupIndex + delta)
            .coerceIn(0, groups.size - 1)
        // Changing group resets the item index to 0, so it never points past the new group's size.
        _uiState.update { it.copy(highlightedNotificationGroupIndex = newIndex, highlightedNotificationIndex = 0) }
    }

    fun navigateNotificationItem(delta: Int) {
        val groups = _uiState.value.notificationGroups
        if (groups.isEmpty()) return
        // The stored group index may not match the current list, so an out-of-range index does
        // nothing.
        val group = groups.getOrNull(_uiState.value.highlightedNotificationGroupIndex) ?: return
        val itemCount = group.notifications.size
        // An empty group would make the coerceIn range invalid.
        if (itemCount == 0) return
        val newIndex = (_uiState.value.highlightedNotificationIndex + delta).coerceIn(0, itemCount - 1)
        _uiState.update { it.copy(highlightedNotificationIndex = newIndex) }
    }

}
