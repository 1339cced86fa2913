/*
 * Holds the launcher screen's entire state as one immutable data class. Every field has a default,
 * so a new instance describes the empty starting screen, and as a data class it can be copied with
 * only some fields changed. Lists of apps, contacts, messages, news and notifications sit beside
 * flags that show or hide overlays, along with theme, wallpaper-search, weather and stats values.
 * The only logic is searchItems, which builds an ordered result list from the autocomplete lists,
 * the direct dial number and the SMS draft each time it is read.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AiChatMessage
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.AppNotificationGroup
import org.velvador.launcher.model.ContactInfo
import org.velvador.launcher.model.LauncherPermissionsState
import org.velvador.launcher.model.MediaTrackInfo
import org.velvador.launcher.model.NewsArticle
import org.velvador.launcher.model.NewsFeed
import org.velvador.launcher.model.SearchItem
import org.velvador.launcher.model.SmsDraft
import org.velvador.launcher.model.SurfInfo
import org.velvador.launcher.model.TerminalMessage
import org.velvador.launcher.model.UserSettings
import org.velvador.launcher.model.WeatherInfo
import org.velvador.launcher.service.AiUsageStats
import org.velvador.launcher.service.CalendarEventInfo
import org.velvador.launcher.service.MatchedWallpaper
import org.velvador.launcher.service.NextAlarmInfo
import org.velvador.launcher.service.SystemStats
import org.velvador.launcher.theme.VelvadorThemeDefinition
import org.velvador.launcher.theme.VelvadorThemes

/**
 * The generated equals, copy and toString cover only these constructor fields, so searchItems,
 * declared in the body, is never compared or copied and is always rebuilt from them.
 */
data class LauncherUiState(
    val allApps: List<AppInfo> = emptyList(),
    val pinnedApps: List<AppInfo> = emptyList(),
    val currentWorkspaceApps: List<AppInfo> = emptyList(),
    val filteredApps: List<AppInfo> = emptyList(),
    val matchingAutocompleteApps: List<AppInfo> = emptyList(),
    val allContacts: List<ContactInfo> = emptyList(),
    val matchingAutocompleteContacts: List<ContactInfo> = emptyList(),
    val directDialNumber: String? = null,
    val directSmsDraft: SmsDraft? = null,
    val isSmsMode: Boolean = false,
    val hasContactsPermission: Boolean = false,
    val hasSmsPermission: Boolean = false,
    val activeWorkspace: Int = 1,
    val promptText: String = "",
    val terminalMessages: List<TerminalMessage> = emptyList(),
    val isSuperActive: Boolean = false,
    val showAppLauncher: Boolean = false,
    val showRofi: Boolean = false,
    val showThemePicker: Boolean = false,
    val themePickerInitialTab: Int = 0,
    val showKeybindings: Boolean = false,
    val showFirstRunSetup: Boolean = false,
    val showAppDrawer: Boolean = false,
    val assigningShortcutApp: AppInfo? = null,
    val userSettings: UserSettings = UserSettings(),
    val currentTheme: VelvadorThemeDefinition = VelvadorThemes.vantablack,
    val previewingPalettyTheme: VelvadorThemeDefinition? = null,
    val isRollingPaletty: Boolean = false,
    val savedCustomThemes: List<VelvadorThemeDefinition> = emptyList(),
    val matchedWallpapers: List<MatchedWallpaper> = emptyList(),
    val isSearchingWallpapers: Boolean = false,
    val wallpaperCategoryFilter: String? = null,
    val wallpaperTolerance: Float = 35f,
    val wallpaperDistanceMetric: String = "ciede2000",
    val wallpaperSearchError: String? = null,
    val wallpaperQueryDescription: String = "",
    val systemStats: SystemStats = SystemStats(),
    val aiUsageStats: AiUsageStats = AiUsageStats(),
    val permissionsState: LauncherPermissionsState = LauncherPermissionsState(),
    val centeredCarouselApp: AppInfo? = null,
    val weatherInfo: WeatherInfo = WeatherInfo(),
    val surfInfo: SurfInfo = SurfInfo(),
    val nextAlarmInfo: NextAlarmInfo? = null,
    val calendarEventInfo: CalendarEventInfo? = null,
    val setupModalInitialStep: Int = 1,
    val isAiConversationOpen: Boolean = false,
    val isAiConversationMinimized: Boolean = false,
    val isAiThinking: Boolean = false,
    val aiConversationMessages: List<AiChatMessage> = emptyList(),
    val newsArticles: List<NewsArticle> = emptyList(),
    val isNewsLoading: Boolean = false,
    val newsError: String? = null,
    val customNewsFeeds: List<NewsFeed> = emptyList(),
    val showNewsFeedPicker: Boolean = false,
    val appPendingRemoval: AppInfo? = null,
    val mediaInfo: MediaTrackInfo = MediaTrackInfo(),
    val notificationGroups: List<AppNotificationGroup> = emptyList(),
    val notificationCounts: Map<String, Int> = emptyMap(),
    val hasNotificationPermission: Boolean = false,
    val isNotificationDemoMode: Boolean = false,
    val highlightedNotificationGroupIndex: Int = 0,
    val highlightedNotificationIndex: Int = 0,
    val selectedSearchIndex: Int = 0,
    val workspacePopupMessage: String? = null,
    val isPromptFocused: Boolean = false,
    val promptFocusRequestId: Long = 0L,
    val notificationPulseTrigger: Long = 0L
) {
    // Computed on every read rather than stored, so it always matches the current fields. Items
    // appear in the order they are added, e.g. outside SMS mode, a dial number of "555" with two
    // matching apps and one contact gives DirectDial, App, App, Contact.
    val searchItems: List<SearchItem>
        get() {
            val items = mutableListOf<SearchItem>()
            // SMS mode lists only the draft and contacts; apps and the dial number are left out
            // entirely.
            if (isSmsMode) {
                // Comparing with true covers both a null draft and a draft that is not ready, and
                // either case adds nothing.
                if (directSmsDraft?.isReadyToSend == true) {
                    // The non-null check above lets the draft be passed here as non-null.
                    items.add(SearchItem.DirectSms(directSmsDraft))
                }
                // Contacts are flagged true in SMS mode and false in the other branch, so the same
                // contact list yields differently flagged items.
                items.addAll(matchingAutocompleteContacts.map { SearchItem.Contact(it, true) })
            } else {
                // isNullOrBlank skips null, empty and whitespace-only numbers, and lets the number
                // be used as non-null below.
                if (!directDialNumber.isNullOrBlank()) {
                    items.add(SearchItem.DirectDial(directDialNumber))
                }
                // Apps always come before contacts in this mode.
                items.addAll(matchingAutocompleteApps.map { SearchItem.App(it) })
                items.addAll(matchingAutocompleteContacts.map { SearchItem.Contact(it, false) })
            }
            // A new list is returned, which is empty when nothing matches.
            return items
        }
}
