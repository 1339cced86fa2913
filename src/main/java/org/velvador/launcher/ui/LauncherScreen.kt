/*
 * Builds the launcher's home screen in Jetpack Compose from a single state flow of the view model.
 * LauncherScreen collects uiState, derives layout choices from it (search bar at top or bottom, 3D
 * or horizontal carousel, notch side, hero and media visibility) and sends user actions back as
 * view-model calls. PromptInputBar keeps its own focus, cursor and five-second inactivity timer,
 * and reports text, submits, list navigation and timeouts through callbacks. InlineAutocompleteBox
 * and the row composables under it draw the search results and SMS drafts that the view model
 * places in the state. Layout decisions depend on the device configuration, so attaching a
 * keyboard or changing screen height re-runs them. Modal overlays and the toast are later children
 * of the root Box, so they are drawn above the main column.
 */
package org.velvador.launcher.ui

import android.content.res.Configuration
import android.os.Build
import android.view.KeyCharacterMap
import android.view.KeyEvent

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.velvador.launcher.model.AiModelProvider
import org.velvador.launcher.model.CameraNotchLocation
import org.velvador.launcher.model.CarouselStyle
import org.velvador.launcher.model.ClockSubWidget
import org.velvador.launcher.model.SearchBarPlacement
import org.velvador.launcher.theme.VelvadorLauncherTheme
import org.velvador.launcher.theme.VelvadorTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.text.style.TextOverflow
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.ContactInfo
import org.velvador.launcher.model.SearchItem
import org.velvador.launcher.model.SmsDraft
import org.velvador.launcher.theme.VelvadorThemeDefinition
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.delay
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Root composable of the home screen. It reads state only through viewModel.uiState and never
 * changes it directly. Each lambda passed down forwards to a view-model method, so the UI shows a
 * change only after the view model emits a new state. onStartVoiceRecognition goes to the prompt
 * bar's mic in the top layout and to PromptBarContent in the bottom layout.
 */
@Composable
fun LauncherScreen(
    viewModel: LauncherViewModel,
    onStartVoiceRecognition: () -> Unit = {}
) {
    // The State holder itself, not just its value, is handed to SyncStatusBarVisibility,
    // AiConversationContent, InlineAutocompleteContent and PromptBarContent, so those children
    // read the current state themselves. uiState below is the delegated value used for reads
    // inside this function.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder

    VelvadorLauncherTheme(themeDefinition = uiState.currentTheme) {
        val colors = VelvadorTheme.current
        val focusManager = LocalFocusManager.current
        val softwareKeyboardController = LocalSoftwareKeyboardController.current

        // Dynamically detect screen configuration to calculate Search Bar & Carousel layout placements
        val configuration = LocalConfiguration.current
        val view = LocalView.current

        // A physical keyboard counts as present when the configuration reports QWERTY, when the
        // key map has a Q key, or when the model name contains Titan in any case. The value is
        // keyed on configuration, so connecting or removing a keyboard, which changes the
        // configuration, recomputes it. It drives search-bar and carousel placement, IME padding
        // and the notch fallback side.
        val hasPhysicalQwerty = remember(configuration) {
            val inputDeviceQwerty = configuration.keyboard == Configuration.KEYBOARD_QWERTY
            val hasQKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_Q)
            val isTitan = Build.MODEL.contains("Titan", ignoreCase = true)
            inputDeviceQwerty || hasQKey || isTitan
        }

        // True when the current screen height, not width, is at least 600 dp. It is recomputed on
        // each recomposition from the current configuration.
        val isWide = configuration.screenHeightDp >= 600

        // AUTO puts the bar at the top only when both conditions hold. For example, a touch-only
        // device reporting 780 dp of height gets the top bar. The same device with a keyboard, or
        // in a 400 dp tall window, keeps the bar at the bottom.
        val isSearchBarAtTop = when (uiState.userSettings.searchBarPlacement) {
            SearchBarPlacement.TOP -> true
            SearchBarPlacement.BOTTOM -> false
            SearchBarPlacement.AUTO -> {
                // When auto: devices without a physical keyboard and with a tall screen get search at top
                !hasPhysicalQwerty && isWide
            }
        }

        // Keyed on the style and on both device facts, so the AUTO rule is checked again when any
        // of them changes. The AUTO rule matches the search bar's, so with AUTO chosen for both,
        // the 3D carousel and the top search bar always appear together.
        val is3DCarouselActive = remember(uiState.userSettings.carouselStyle, hasPhysicalQwerty, isWide) {
            when (uiState.userSettings.carouselStyle) {
                CarouselStyle.ROLODEX_3D -> true
                CarouselStyle.HORIZONTAL -> false
                CarouselStyle.AUTO -> {
                    // When auto: devices without a physical keyboard and with a tall screen get the 3D carousel
                    !hasPhysicalQwerty && isWide
                }
            }
        }

        // Only the bottom bar can auto-hide; when the bar is at the top this is always false and
        // the top bar is drawn unconditionally. With auto-hide on, the bottom bar stays up while
        // there is text, while it has focus, in SMS mode, or while the AI conversation is open and
        // expanded. A minimized conversation does not keep it up.
        val searchBarVisible = !isSearchBarAtTop && (
            !uiState.userSettings.autoHideSearchBar ||
            uiState.promptText.isNotEmpty() ||
            uiState.isPromptFocused ||
            uiState.isSmsMode ||
            (uiState.isAiConversationOpen && !uiState.isAiConversationMinimized)
        )

        // Read once per View. Only cutout rectangles whose top edge is under 350 pixels are
        // considered, and the first of them is used. Display cutouts need API 28 (P); below that
        // level, or when rootWindowInsets is null, the result is null and notch placement falls
        // back to the keyboard-based default.
        val cutoutRect = remember(view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val insets = view.rootWindowInsets
                insets?.displayCutout?.boundingRects?.firstOrNull { it.top < 350 }
            } else {
                null
            }
        }

        // view.width is 0 until the view has been laid out. The AUTO branch checks it before
        // dividing, so an unmeasured view falls back instead of producing a ratio.
        val windowWidth = view.width
        // Manual settings pass through unchanged. For AUTO, the cutout's horizontal center is
        // taken as a fraction of the window width. A center at 540 px in a 1080 px window gives
        // 0.5 and TOP_CENTER; 200 px gives about 0.19 and TOP_LEFT; 900 px gives about 0.83 and
        // TOP_RIGHT. Without a usable cutout, keyboard devices default to TOP_LEFT and all others
        // to TOP_CENTER.
        val baseNotchLocation = when (uiState.userSettings.cameraNotchLocation) {
            CameraNotchLocation.AUTO -> {
                if (cutoutRect != null && windowWidth > 0) {
                    val centerRatio = cutoutRect.centerX().toFloat() / windowWidth
                    when {
                        centerRatio < 0.35f -> CameraNotchLocation.TOP_LEFT
                        centerRatio > 0.65f -> CameraNotchLocation.TOP_RIGHT
                        else -> CameraNotchLocation.TOP_CENTER
                    }
                } else {
                    if (hasPhysicalQwerty) CameraNotchLocation.TOP_LEFT else CameraNotchLocation.TOP_CENTER
                }
            }
            else -> uiState.userSettings.cameraNotchLocation
        }

        // Maps the location onto the QuickshellBar's bridge shape. Any value other than TOP_CENTER
        // or TOP_RIGHT, including TOP_LEFT, gives LEFT.
        val notchBridgeType = when (baseNotchLocation) {
            CameraNotchLocation.TOP_CENTER -> NotchBridgeType.CENTER
            CameraNotchLocation.TOP_RIGHT -> NotchBridgeType.RIGHT
            else -> NotchBridgeType.LEFT
        }

        // Keyed on the whole state object, so the list is read again whenever uiState changes by
        // equals. The same list feeds the results panels, the hasSearchItems flag for arrow-key
        // navigation and the inline-results test below.
        val searchItems = remember(uiState) { uiState.searchItems }

        // Workspaces 4 and 5 never show the ASCII hero, whatever the setting says. In the content
        // switch below, these are the notification hub and the news carousel.
        val showHero = uiState.userSettings.showAsciiHero && uiState.activeWorkspace != 5 && uiState.activeWorkspace != 4
        // True whenever the results panel has something to show: search items, an SMS draft in SMS
        // mode, or a non-blank query without contacts permission. In that last case the panel may
        // hold only the permission banner. For example, typing "al" with contacts permission
        // denied and no matching items still opens the panel.
        val hasInlineResults = searchItems.isNotEmpty() ||
            (uiState.isSmsMode && uiState.directSmsDraft != null) ||
            (!uiState.hasContactsPermission && uiState.promptText.isNotBlank())
        // Media counts as active while playing or whenever a title is known. A paused track that
        // still has a title therefore keeps the now-playing bar on workspaces 1 to 3.
        val isMediaActive = uiState.mediaInfo.isPlaying || uiState.mediaInfo.title.isNotBlank()

        // Keyed on Unit only, so this effect starts once when the screen enters composition and is
        // not restarted by recomposition.
        LaunchedEffect(Unit, ClearFocusAndHideKeyboard(focusManager, softwareKeyboardController))

        // Each workspace switch drops focus from the prompt and hides the soft keyboard. Like any
        // LaunchedEffect, it also runs once on first composition with the initial workspace.
        LaunchedEffect(uiState.activeWorkspace) {
            focusManager.clearFocus()
            softwareKeyboardController?.hide()
        }

        SyncStatusBarVisibility(uiStateHolder)

        // Day and light theme variants, compared ignoring case, get no scrim. Every other variant
        // dims the wallpaper with black at the user's alpha; for example, 0.4 gives a 40% dark
        // overlay.
        val wallpaperScrimColor = if (uiState.currentTheme.variant.equals("day", true) || uiState.currentTheme.variant.equals("light", true)) {
            Color.Transparent
        } else {
            Color.Black.copy(alpha = uiState.userSettings.wallpaperScrimAlpha)
        }

        // The main column fills this Box, and the modals, popups and toast that follow are later
        // children, so they are drawn on top of it. Status-bar padding is skipped when the
        // launcher hides the status bar. IME padding is applied only when there is no physical
        // keyboard, so a soft keyboard pushes the content up.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(wallpaperScrimColor)
                .then(if (uiState.userSettings.hideSystemStatusBar) Modifier else Modifier.statusBarsPadding())
                .then(if (hasPhysicalQwerty) Modifier else Modifier.imePadding())
                .pointerInput(Unit) {
                    // A tap on empty background reaches the view model's background handler.
                    // Children with their own clickable modifiers consume their taps first, so
                    // those taps do not arrive here.
                    detectTapGestures(onTap = {
                        viewModel.onBackgroundTap()
                    })
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Main column containing the top bar, hero, search bar, and dynamic workspace sub-views
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 0.dp, bottom = 0.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // Top section (QuickshellBar + Hero View)
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // QuickShell UI Bar (Absolute Top)
                        QuickshellBar(
                            systemStats = uiState.systemStats,
                            activeWorkspace = uiState.activeWorkspace,
                            showNotchBridge = uiState.userSettings.cameraNotchBridge,
                            notchBridgeType = notchBridgeType,
                            onThemeClick = { viewModel.openThemePicker(startTab = 0) }
                        )

                        // Hero Header layout underneath QuickshellBar
                        if (showHero) {
                            val totalInstalledApps = uiState.allApps.size
                            AsciiHeroWidget(
                                installedAppCount = totalInstalledApps,
                                systemStats = uiState.systemStats,
                                weatherInfo = uiState.weatherInfo,
                                surfInfo = uiState.surfInfo,
                                newsArticles = uiState.newsArticles,
                                nextAlarmInfo = uiState.nextAlarmInfo,
                                calendarEventInfo = uiState.calendarEventInfo,
                                hasCalendarPermission = uiState.permissionsState.hasCalendarPermission,
                                useFahrenheit = uiState.userSettings.useFahrenheit,
                                showWeatherWidget = uiState.userSettings.showWeather,
                                showSurfReport = uiState.userSettings.showSurfReport,
                                clockSubWidget = uiState.userSettings.clockSubWidget,
                                clockStyle = uiState.userSettings.clockStyle,
                                isStatusBarHidden = uiState.userSettings.hideSystemStatusBar,
                                isNotchBridge = uiState.userSettings.cameraNotchBridge,
                                onCycleClockStyle = { viewModel.cycleClockStyle() },
                                onRefreshWeather = { viewModel.refreshWeather(force = true) },
                                onSurfClick = { viewModel.openClockSubWidget(ClockSubWidget.SURF) },
                                onRefreshSurf = { viewModel.refreshSurfReport(force = true) },
                                onClockSubWidget = { viewModel.openClockSubWidget(it) },
                                onClockSetup = { viewModel.openFirstRunSetup(initialStep = 5) },
                                onNewsClick = { viewModel.openNewsArticle(it) }
                            )
                        }
                    }

                    // --- Guarded Camera Notch Bridge Area ---
                    if (uiState.userSettings.cameraNotchBridge) {
                        // Shares the Box with the top column and is aligned to its top-left with
                        // zIndex 10. It is therefore drawn over the QuickshellBar and hero instead
                        // of taking layout space below them.
                        CameraNotchConnector(
                            hasHeroAreaAbove = showHero,
                            isStatusBarHidden = uiState.userSettings.hideSystemStatusBar,
                            cameraNotchLocation = baseNotchLocation,
                            activeMediaInfo = uiState.mediaInfo,
                            systemStats = uiState.systemStats,
                            notificationPulseTrigger = uiState.notificationPulseTrigger,
                            hasActiveNotifications = uiState.notificationGroups.isNotEmpty(),
                            notchNotificationAnimation = uiState.userSettings.notchNotificationAnimation,
                            notchChargingAnimation = uiState.userSettings.notchChargingAnimation,
                            notchThermalWarning = uiState.userSettings.notchThermalWarning,
                            notchOffsetX = uiState.userSettings.cameraNotchOffsetX,
                            notchOffsetY = uiState.userSettings.cameraNotchOffsetY,
                            notchRadiusOffset = uiState.userSettings.cameraNotchRadiusOffset,
                            onCameraClick = { viewModel.launchCameraApp() },
                            onMediaClick = { viewModel.openMediaApp() },
                            onPlayPauseClick = { viewModel.togglePlayPause() },
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .zIndex(10f)
                        )
                    }
                }

                // --- Search bar docked at the top (Autocomplete Search) ---
                if (isSearchBarAtTop) {
                    // Arguments are positional and must stay in PromptInputBar's parameter order:
                    // value, onValueChange, onSubmit, onVoiceClick, onTimeout,
                    // isAiConversationMode, hasSearchItems, onNavigateDown, onNavigateUp,
                    // onEscape, focusRequestId, onFocusChanged, modifier. Here the timeout empties
                    // the prompt, Down moves the selection by +1, and Up moves it by -1.
                    PromptInputBar(
                        uiState.promptText,
                        { viewModel.onPromptChange(it) },
                        { viewModel.onPromptSubmit() },
                        onStartVoiceRecognition,
                        { viewModel.onPromptChange("") },
                        uiState.isAiConversationOpen && !uiState.isAiConversationMinimized,
                        searchItems.isNotEmpty(),
                        { viewModel.navigateSearchList(1) },
                        { viewModel.navigateSearchList(-1) },
                        {
                            // Escape collapses an expanded AI conversation to the minimized pill.
                            // Otherwise it clears the prompt or any open overlays through the view
                            // model.
                            if (uiState.isAiConversationOpen && !uiState.isAiConversationMinimized) {
                                viewModel.minimizeAiConversation()
                            } else {
                                viewModel.clearPromptOrOverlays()
                            }
                        },
                        uiState.promptFocusRequestId,
                        { viewModel.onPromptFocusChanged(it) },
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                    )

                    // At the top, results appear directly under the bar without animation. The
                    // bottom layout animates the same panel in and out.
                    if (hasInlineResults) {
                        InlineAutocompleteBox(
                            searchItems = searchItems,
                            selectedSearchIndex = uiState.selectedSearchIndex,
                            directSmsDraft = uiState.directSmsDraft,
                            isSmsMode = uiState.isSmsMode,
                            hasContactsPermission = uiState.hasContactsPermission,
                            onRequestContacts = { viewModel.requestContactsPermission() },
                            onLaunchApp = { viewModel.launchApp(it) },
                            onDialContact = { viewModel.dialContact(it) },
                            onPopulateSms = { viewModel.populateSmsPrompt(it.name) },
                            onDialNumber = { viewModel.dialNumber(it) },
                            onSendSms = { viewModel.sendSms(it.phoneNumber, it.message, it.recipientName) },
                            onOpenSms = { viewModel.openSmsApp(it.phoneNumber, it.message) }
                        )
                    }

                    // In the top layout the minimized pill sits under the bar and its results. The
                    // bottom layout has its own copy above the results, and only one of the two
                    // branches is composed at a time.
                    if (uiState.isAiConversationOpen && uiState.isAiConversationMinimized) {
                        MinimizedAiPill(
                            uiState.aiConversationMessages.size,
                            uiState.isAiThinking,
                            { viewModel.expandAiConversation() },
                            { viewModel.closeAiConversation() }
                        )
                    }
                }

                // Workspace content (app carousel, news carousel or notification hub)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // The workspace number chooses the content: 4 shows the notification hub, 5
                    // the news carousel, and any other number an app carousel. All of them receive
                    // the view model's carouselCommands flow.
                    when {
                        uiState.activeWorkspace == 4 -> {
                            NotificationHubView(
                                groups = uiState.notificationGroups,
                                hasPermission = uiState.hasNotificationPermission,
                                isDemoMode = uiState.isNotificationDemoMode,
                                highlightedGroupIndex = uiState.highlightedNotificationGroupIndex,
                                highlightedNotifIndex = uiState.highlightedNotificationIndex,
                                commandsFlow = viewModel.carouselCommands,
                                onHighlightedGroupChanged = { viewModel.setHighlightedNotificationGroup(it) },
                                onHighlightedNotifChanged = { viewModel.setHighlightedNotificationIndex(it) },
                                onOpenNotification = { viewModel.openNotification(it) },
                                onDismissNotification = { viewModel.dismissNotification(it) },
                                onDismissGroup = { viewModel.dismissNotificationGroup(it) },
                                onDismissAll = { viewModel.dismissAllNotifications() },
                                onRefresh = { viewModel.refreshNotifications() },
                                onToggleDemo = { viewModel.toggleNotificationDemoMode() },
                                onOpenListenerSettings = { viewModel.openNotificationListenerSettings() },
                                isStatusBarHidden = uiState.userSettings.hideSystemStatusBar,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        uiState.activeWorkspace == 5 -> {
                            VerticalNewsCarousel3D(
                                articles = uiState.newsArticles,
                                isNewsLoading = uiState.isNewsLoading,
                                newsError = uiState.newsError,
                                selectedNewsFeedName = uiState.userSettings.selectedNewsFeedName,
                                selectedNewsFeedUrl = uiState.userSettings.selectedNewsFeedUrl,
                                customNewsFeeds = uiState.customNewsFeeds,
                                mixedFeedUrls = uiState.userSettings.mixedFeedUrls,
                                commandsFlow = viewModel.carouselCommands,
                                onSelectFeed = { viewModel.selectNewsFeed(it) },
                                onRefreshFeed = { viewModel.refreshNewsFeed() },
                                onOpenArticle = { viewModel.openNewsArticle(it) },
                                onLikeArticle = { viewModel.toggleLikeArticle(it) },
                                onDislikeArticle = { viewModel.dislikeArticle(it) },
                                onToggleMixedFeed = { viewModel.toggleMixedFeedUrl(it) },
                                onAddCustomFeed = { name, url -> viewModel.addCustomNewsFeed(name, url) },
                                showFeedPicker = uiState.showNewsFeedPicker,
                                onOpenFeedPicker = { viewModel.openNewsFeedPicker() },
                                onDismissFeedPicker = { viewModel.dismissNewsFeedPicker() },
                                isStatusBarHidden = uiState.userSettings.hideSystemStatusBar,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        else -> {
                            // A workspace has excluded apps when its entry in the exclusion map
                            // exists and is non-empty; a missing entry counts as none. Both
                            // carousels receive this flag together with onResetExcluded for the
                            // active workspace.
                            val hasExcludedApps = !uiState.userSettings.workspaceExcludedPackages[uiState.activeWorkspace].isNullOrEmpty()
                            // The 3D carousel fills the whole area and also takes the scroll mode
                            // and column count. The horizontal carousel fills the width and wraps
                            // its height, and the Box centers it. Both treat an empty allApps list
                            // as still loading.
                            if (is3DCarouselActive) {
                                Rolodex3DAppCarousel(
                                    apps = uiState.currentWorkspaceApps,
                                    activeWorkspace = uiState.activeWorkspace,
                                    pinnedPackages = uiState.userSettings.pinnedPackages,
                                    notificationCounts = uiState.notificationCounts,
                                    hasExcludedApps = hasExcludedApps,
                                    isAllAppsLoading = uiState.allApps.isEmpty(),
                                    commandsFlow = viewModel.carouselCommands,
                                    scrollMode = uiState.userSettings.rolodexScrollMode, columns = uiState.userSettings.rolodexColumns,
                                    onLaunchApp = { viewModel.launchApp(it) },
                                    onCenterApp = { viewModel.setCenteredCarouselApp(it) },
                                    onToggleFavorite = { viewModel.toggleFavoriteApp(it) },
                                    onRemoveFromWorkspace = { viewModel.removeAppFromWorkspace(uiState.activeWorkspace, it) },
                                    onUninstall = { viewModel.uninstallApp(it) },
                                    onResetExcluded = { viewModel.resetWorkspaceExcluded(uiState.activeWorkspace) },
                                    onOpenLauncher = { viewModel.openAppLauncher() },
                                    onRequestRemove = { viewModel.requestRemoveApp(it) },
                                    onDismissRemove = { viewModel.dismissRemoveApp() },
                                    appPendingRemoval = uiState.appPendingRemoval,
                                    isStatusBarHidden = uiState.userSettings.hideSystemStatusBar,
                                    modifier = Modifier
                                        .fillMaxSize()
                                )
                            } else {
                                HorizontalAppCarousel(
                                    apps = uiState.currentWorkspaceApps,
                                    activeWorkspace = uiState.activeWorkspace,
                                    pinnedPackages = uiState.userSettings.pinnedPackages,
                                    notificationCounts = uiState.notificationCounts,
                                    hasExcludedApps = hasExcludedApps,
                                    isAllAppsLoading = uiState.allApps.isEmpty(),
                                    commandsFlow = viewModel.carouselCommands,
                                    onLaunchApp = { viewModel.launchApp(it) },
                                    onCenterApp = { viewModel.setCenteredCarouselApp(it) },
                                    onToggleFavorite = { viewModel.toggleFavoriteApp(it) },
                                    onRemoveFromWorkspace = { viewModel.removeAppFromWorkspace(uiState.activeWorkspace, it) },
                                    onUninstall = { viewModel.uninstallApp(it) },
                                    onResetExcluded = { viewModel.resetWorkspaceExcluded(uiState.activeWorkspace) },
                                    onOpenLauncher = { viewModel.openAppLauncher() },
                                    onRequestRemove = { viewModel.requestRemoveApp(it) },
                                    onDismissRemove = { viewModel.dismissRemoveApp() },
                                    appPendingRemoval = uiState.appPendingRemoval,
                                    isStatusBarHidden = uiState.userSettings.hideSystemStatusBar,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .wrapContentHeight()
                                )
                            }
                        }
                    }

                    // Stacked over the workspace content in the same Box and arranged from the
                    // bottom. The AI tray therefore grows upward over the carousel instead of
                    // pushing it aside.
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Bottom,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // --- Inline AI Conversation Tray ---
                        AnimatedVisibility(
                            visible = uiState.isAiConversationOpen && !uiState.isAiConversationMinimized,
                            modifier = Modifier.fillMaxSize(),
                            enter = expandVertically(
                                animationSpec = androidx.compose.animation.core.spring(
                                    dampingRatio = androidx.compose.animation.core.Spring.DampingRatioLowBouncy,
                                    stiffness = androidx.compose.animation.core.Spring.StiffnessMediumLow
                                ),
                                expandFrom = Alignment.Bottom
                            ) + fadeIn(),
                            exit = shrinkVertically(
                                animationSpec = androidx.compose.animation.core.spring(
                                    dampingRatio = androidx.compose.animation.core.Spring.DampingRatioNoBouncy,
                                    stiffness = androidx.compose.animation.core.Spring.StiffnessMediumLow
                                ),
                                shrinkTowards = Alignment.Bottom
                            ) + fadeOut()
                        ) {
                            // The tray gets the state holder and view model and reads messages and
                            // actions from them itself. It enters by expanding from the bottom
                            // with a low-bounce spring and exits by shrinking toward the bottom
                            // with no bounce.
                            AiConversationContent(uiStateHolder, viewModel)
                        }
                    }
                }

                // Bottom layout, from top to bottom: minimized AI pill, animated results panel,
                // now-playing bar on workspaces 1 to 3, then the animated prompt bar. The Column's
                // order sets this stacking, so reordering these blocks moves them on screen.
                if (!isSearchBarAtTop) {
                    // --- Search bar docked at the bottom ---
                    if (uiState.isAiConversationOpen && uiState.isAiConversationMinimized) {
                        // Shown regardless of searchBarVisible, so a minimized conversation stays
                        // reachable even after auto-hide has removed the bar.
                        MinimizedAiPill(
                            uiState.aiConversationMessages.size,
                            uiState.isAiThinking,
                            { viewModel.expandAiConversation() },
                            { viewModel.closeAiConversation() }
                        )
                    }

                    // Results need both a visible bar and something to show. Hiding the bar, for
                    // example through auto-hide once the prompt empties and loses focus, also
                    // removes the panel. zIndex 1 draws it above siblings that have the default
                    // zIndex.
                    AnimatedVisibility(
                        visible = searchBarVisible && hasInlineResults,
                        modifier = Modifier.zIndex(1f),
                        enter = fadeIn(animationSpec = tween(150)) + expandVertically(
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioLowBouncy,
                                stiffness = Spring.StiffnessMediumLow
                            ),
                            expandFrom = Alignment.Bottom
                        ),
                        exit = fadeOut(animationSpec = tween(150)) + shrinkVertically(
                            animationSpec = tween(200, easing = FastOutLinearInEasing),
                            shrinkTowards = Alignment.Bottom
                        )
                    ) {
                        // The panel content reads the current state from the holder. The list
                        // passed in is the same one used for the visibility test above.
                        InlineAutocompleteContent(searchItems, uiStateHolder, viewModel)
                    }

                    // Shown only on app workspaces 1 to 3 while media is active, with zIndex 1
                    // like the other bottom elements.
                    if (uiState.activeWorkspace in 1..3 && isMediaActive) {
                        MediaNowPlayingBar(
                            uiState.mediaInfo,
                            { viewModel.openMediaApp() },
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                                .zIndex(1f)
                        )
                    }

                    // The slide offsets are 1.2 times the bar's height, so it starts and ends
                    // fully below its slot. For example, a 48 px bar enters from (48 *
                    // 1.2).toInt() = 57 px down. Enter combines a low-bounce slide and expansion
                    // with a 150 ms fade; exit uses 240 ms tweens and a 180 ms fade.
                    AnimatedVisibility(
                        visible = searchBarVisible,
                        modifier = Modifier
                            .fillMaxWidth()
                            .zIndex(1f),
                        enter = slideInVertically(
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioLowBouncy,
                                stiffness = Spring.StiffnessMediumLow
                            ),
                            initialOffsetY = { (it * 1.2f).toInt() }
                        ) + expandVertically(
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioLowBouncy,
                                stiffness = Spring.StiffnessMediumLow
                            ),
                            expandFrom = Alignment.Bottom
                        ) + fadeIn(animationSpec = tween(150)),
                        exit = slideOutVertically(
                            animationSpec = tween(240, easing = FastOutLinearInEasing),
                            targetOffsetY = { (it * 1.2f).toInt() }
                        ) + shrinkVertically(
                            animationSpec = tween(240, easing = FastOutLinearInEasing),
                            shrinkTowards = Alignment.Bottom
                        ) + fadeOut(animationSpec = tween(180))
                    ) {
                        // The bottom bar's wiring is inside PromptBarContent, which receives the
                        // same state holder, view model and voice callback as this screen.
                        PromptBarContent(searchItems, uiStateHolder, viewModel, onStartVoiceRecognition)
                    }
                } else {
                    // With the search bar at the top, the now-playing bar keeps its place at the
                    // bottom of the column under the same workspace and media conditions, without
                    // a zIndex.
                    if (uiState.activeWorkspace in 1..3 && isMediaActive) {
                        MediaNowPlayingBar(
                            uiState.mediaInfo,
                            { viewModel.openMediaApp() },
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                        )
                    }
                }

                // A theme preview adds a bar with reroll, save, wallpaper and cancel actions.
                // Rerolling passes false to fetchRandomPalettyTheme, while the theme picker passes
                // true. Its zIndex 2 draws it above the bottom search bar and results, which use
                // zIndex 1 in the same Column.
                val previewingTheme = uiState.previewingPalettyTheme
                if (previewingTheme != null) {
                    PalettyThemePreviewBar(
                        previewingTheme,
                        uiState.isRollingPaletty,
                        { viewModel.fetchRandomPalettyTheme(false) },
                        { viewModel.savePreviewingTheme() },
                        { viewModel.fetchAndApplyThemeWallpaper() },
                        { viewModel.cancelPreviewTheme() },
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                            .zIndex(2f)
                    )
                }

                // QuickShell modifier ribbon
                ModifierRibbon(
                    activeWorkspace = uiState.activeWorkspace,
                    onWorkspaceSwitch = { viewModel.switchWorkspace(it, fromKeyboard = true) },
                    onFocusAiPrompt = { viewModel.focusAiPrompt() },
                    onOpenLauncher = { viewModel.openAppLauncher() },
                    onOpenThemePicker = { viewModel.openThemePicker(startTab = 1) },
                    onOpenFirstRunSetup = { viewModel.openFirstRunSetup() },
                    onFocusPrompt = { viewModel.focusPrompt() },
                    aiLabel = if (uiState.userSettings.aiProvider == AiModelProvider.ROCKETCHAT) "RC" else "AI",
                    modifier = Modifier.zIndex(3f) // stays above overlay
                )
            }

            // Modal overlays and other popups rendering
            if (uiState.showAppLauncher || uiState.showRofi || uiState.showAppDrawer) {
                // Any of the three launcher flags opens the same modal. A missing exclusion entry
                // becomes an empty set, so the modal always gets a set.
                val workspaceExcluded = uiState.userSettings.workspaceExcludedPackages[uiState.activeWorkspace] ?: emptySet()
                // Packages currently listed in the active workspace, collected into a set. It is
                // passed alongside the excluded set and the remove and restore callbacks for that
                // workspace.
                val listedAppPackages = uiState.currentWorkspaceApps.map { it.packageName }.toSet()

                AppLauncherModal(
                    apps = uiState.allApps,
                    superKey = uiState.userSettings.superKey.name,
                    savedFavorites = uiState.userSettings.pinnedPackages,
                    activeWorkspace = uiState.activeWorkspace,
                    listedAppPackages = listedAppPackages,
                    workspaceExcluded = workspaceExcluded,
                    onLaunchApp = { viewModel.launchApp(it) },
                    onOpenAssignShortcut = { viewModel.openAssignShortcut(it) },
                    onToggleFavorite = { viewModel.toggleFavoriteApp(it) },
                    onRemoveFromWorkspace = { viewModel.removeAppFromWorkspace(uiState.activeWorkspace, it) },
                    onRestoreToWorkspace = { viewModel.restoreAppToWorkspace(uiState.activeWorkspace, it) },
                    onUninstall = { viewModel.uninstallApp(it) },
                    onDismiss = { viewModel.dismissAppLauncher() },
                    commandsFlow = viewModel.appLauncherNavCommands
                )
            }

            // A local copy allows a smart cast to non-null. It also fixes the app that the save
            // and remove lambdas capture, so they do not read state again later.
            val assigningApp = uiState.assigningShortcutApp
            if (assigningApp != null) {
                AssignShortcutModal(
                    app = assigningApp,
                    superKey = uiState.userSettings.superKey.name,
                    activeShortcut = uiState.userSettings.customAppShortcuts[assigningApp.packageName],
                    customShortcuts = uiState.userSettings.customAppShortcuts,
                    allApps = uiState.allApps,
                    onSaveShortcut = { viewModel.saveCustomShortcut(assigningApp, it) },
                    onRemoveShortcut = { viewModel.removeCustomShortcut(assigningApp) },
                    onDismiss = { viewModel.dismissAssignShortcut() }
                )
            }

            if (uiState.showFirstRunSetup) {
                // Saving stores the new settings with isFirstRunDone forced to true and then
                // closes the modal, in that order. Any save from this modal therefore also marks
                // first-run setup as done. initialStep lets other entry points open it part-way,
                // as the clock setup callback does with step 5.
                FirstRunSetupModal(
                    currentSettings = uiState.userSettings,
                    allApps = uiState.allApps,
                    permissionsState = uiState.permissionsState,
                    weatherInfo = uiState.weatherInfo,
                    initialStep = uiState.setupModalInitialStep,
                    aiUsageStats = uiState.aiUsageStats,
                    onResetAiStats = { viewModel.aiUsageTracker.resetStats() },
                    onTestAiConnection = { provider, apiKey, modelName ->
                        viewModel.testAiConnection(provider, apiKey, modelName)
                    },
                    activeWorkspace = uiState.activeWorkspace,
                    onResetExcluded = { viewModel.resetWorkspaceExcluded(it) },
                    onTriggerNotch = { viewModel.triggerNotchAnimation() },
                    onPreviewSettings = { viewModel.previewUserSettings(it) },
                    onDismiss = { viewModel.dismissFirstRunSetup() },
                    onSave = { newSettings ->
                        viewModel.updateUserSettings(
                            newSettings.copy(isFirstRunDone = true)
                        )
                        viewModel.dismissFirstRunSetup()
                    }
                )
            }

            if (uiState.showThemePicker) {
                // This remember sits inside the if block, so it is discarded when the picker
                // closes. Each time the picker opens, the installed icon packs are therefore
                // queried again.
                val installedIconPacks = remember(uiState.showThemePicker) {
                    viewModel.getInstalledIconPacks()
                }
                ThemePickerModal(
                    activeTheme = uiState.currentTheme,
                    initialTabIndex = uiState.themePickerInitialTab,
                    clockStyle = uiState.userSettings.clockStyle,
                    onClockStyleSelected = { viewModel.setClockStyle(it) },
                    selectedIconPack = uiState.userSettings.selectedIconPack,
                    installedIconPacks = installedIconPacks,
                    wallpaperScaleMode = uiState.userSettings.wallpaperScaleMode,
                    onIconPackSelected = { viewModel.setIconPack(it) },
                    onToggleWallpaperScale = { viewModel.toggleWallpaperScaleMode() },
                    onThemeSelected = { theme, type -> viewModel.selectTheme(theme, type) },
                    customThemes = uiState.savedCustomThemes,
                    onFetchRandomTheme = { viewModel.fetchRandomPalettyTheme(true) },
                    onDeleteCustomTheme = { viewModel.deleteCustomTheme(it) },
                    matchedWallpapers = uiState.matchedWallpapers,
                    isSearchingWallpapers = uiState.isSearchingWallpapers,
                    wallpaperSearchError = uiState.wallpaperSearchError,
                    activeCategoryFilter = uiState.wallpaperCategoryFilter,
                    activeTolerance = uiState.wallpaperTolerance,
                    activeMetric = uiState.wallpaperDistanceMetric,
                    savedApiEndpoint = uiState.userSettings.wallpaperApiEndpoint,
                    savedApiToken = uiState.userSettings.wallpaperApiToken,
                    onSaveApiConfig = { endpoint, token -> viewModel.updateWallpaperApiSettings(endpoint, token) },
                    onSearchWallpapers = { cat, tol, metric ->
                        viewModel.loadMatchedWallpapers(category = cat, tolerance = tol, metric = metric)
                    },
                    onApplyThemeWallpaper = { viewModel.applyThemeWallpaper(it) },
                    onLoadWallpaperUrl = { url, name -> viewModel.applyWallpaperFromUrl(url, name) },
                    onLoadWallpaperUri = { viewModel.applyWallpaperFromUri(it) },
                    onApplySolidColor = { color, name -> viewModel.applySolidWallpaper(color, name) },
                    onDismiss = { viewModel.dismissThemePicker() }
                )
            }

            if (uiState.showKeybindings) {
                KeybindSheetModal(
                    onDismiss = { viewModel.dismissKeybindings() }
                )
            }

            // Lifts the toast clear of the bottom elements. It uses 103 dp when the bottom search
            // bar is visible, 101 dp when only the now-playing bar shows on workspaces 1 to 3, and
            // 59 dp otherwise. The first match wins, so with both bars up the toast sits at 103
            // dp.
            val popupPadding = when {
                searchBarVisible -> 103.dp
                isMediaActive && uiState.activeWorkspace in 1..3 -> 101.dp
                else -> 59.dp
            }

            // Pops in quickly, with an 80 ms fade and a scale from 92%, and fades out over 200 ms.
            // Visibility follows the state's message, so the toast stays until the view model sets
            // it back to null.
            AnimatedVisibility(
                visible = uiState.workspacePopupMessage != null,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = popupPadding),
                enter = fadeIn(animationSpec = tween(80)) + scaleIn(animationSpec = tween(80), initialScale = 0.92f),
                exit = fadeOut(animationSpec = tween(200))
            ) {
                // The message is read again inside the lambda to get a non-null String; when it is
                // null, let draws nothing.
                uiState.workspacePopupMessage?.let { msg ->
                    Box(
                        modifier = Modifier
                            .background(
                                Color.Black.copy(alpha = 0.82f),
                                androidx.compose.foundation.shape.RoundedCornerShape(10.dp)
                            )
                            .border(
                                1.dp,
                                Color(0xFFFFB86C).copy(alpha = 0.8f),
                                androidx.compose.foundation.shape.RoundedCornerShape(10.dp)
                            )
                            .padding(horizontal = 18.dp, vertical = 10.dp)
                    ) {
                        Text(
                            text = msg,
                            color = Color(0xFFD4E4FF),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                        )
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LiquidGlassIcon(
    id: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: androidx.compose.ui.unit.Dp = 20.dp
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val drawableId = when (id) {
        "search" -> org.velvador.launcher.R.drawable.btn_ic_lg_search
        "speech" -> org.velvador.launcher.R.drawable.btn_ic_lg_speech
        "call" -> org.velvador.launcher.R.drawable.btn_ic_lg_call
        "message" -> org.velvador.launcher.R.drawable.btn_ic_lg_message
        "google" -> org.velvador.launcher.R.drawable.btn_ic_lg_google
        "spotify" -> org.velvador.launcher.R.drawable.btn_ic_lg_spotify
        "facebook" -> org.velvador.launcher.R.drawable.btn_ic_lg_facebook
        "anthropic" -> org.velvador.launcher.R.drawable.btn_ic_lg_anthropic
        "chatgpt" -> org.velvador.launcher.R.drawable.btn_ic_lg_chatgpt
        "deepseek" -> org.velvador.launcher.R.drawable.btn_ic_lg_deepseek
        "gemini" -> org.velvador.launcher.R.drawable.btn_ic_lg_gemini
        "grok" -> org.velvador.launcher.R.drawable.btn_ic_lg_grok
        "huggingface" -> org.velvador.launcher.R.drawable.btn_ic_lg_huggingface
        "perplexity" -> org.velvador.launcher.R.drawable.btn_ic_lg_perplexity
        "rocketchat" -> org.velvador.launcher.R.drawable.btn_ic_lg_rocketchat
        "launcher" -> org.velvador.launcher.R.drawable.btn_ic_lg_launcher
        "ai" -> org.velvador.launcher.R.drawable.btn_ic_lg_ai
        "whatsapp" -> org.velvador.launcher.R.drawable.btn_ic_lg_whatsapp
        "camera" -> org.velvador.launcher.R.drawable.btn_ic_lg_camera
        "settings" -> org.velvador.launcher.R.drawable.btn_ic_lg_settings
        "contacts" -> org.velvador.launcher.R.drawable.btn_ic_lg_contacts
        "theme" -> org.velvador.launcher.R.drawable.btn_ic_lg_theme
        "dock" -> org.velvador.launcher.R.drawable.btn_ic_lg_dock
        "thermometer" -> org.velvador.launcher.R.drawable.btn_ic_lg_temp
        "calendar" -> org.velvador.launcher.R.drawable.btn_ic_lg_calendar
        "keyboard" -> org.velvador.launcher.R.drawable.btn_ic_lg_keybinds
        "rolodex" -> org.velvador.launcher.R.drawable.btn_ic_lg_rolodex
        "layout2" -> org.velvador.launcher.R.drawable.btn_ic_lg_layout2
        "search_bar" -> org.velvador.launcher.R.drawable.btn_ic_lg_search_bar
        "ascii" -> org.velvador.launcher.R.drawable.btn_ic_lg_ascii
        "notif_bubble" -> org.velvador.launcher.R.drawable.btn_ic_lg_notifbubble
        "notif_slide" -> org.velvador.launcher.R.drawable.btn_ic_lg_notifslide
        "battery" -> org.velvador.launcher.R.drawable.btn_ic_lg_battery
        "battery_vertical" -> org.velvador.launcher.R.drawable.btn_ic_lg_battvert
        "battery_slide" -> org.velvador.launcher.R.drawable.btn_ic_lg_battslide
        "imask_none" -> org.velvador.launcher.R.drawable.btn_ic_lg_maskno
        "imask_right" -> org.velvador.launcher.R.drawable.btn_ic_lg_maskright
        "imask_fill" -> org.velvador.launcher.R.drawable.btn_ic_lg_maskfill
        "imask_tinted" -> org.velvador.launcher.R.drawable.btn_ic_lg_masktint
        "marker" -> org.velvador.launcher.R.drawable.btn_ic_lg_marker
        "user" -> org.velvador.launcher.R.drawable.btn_ic_lg_user
        "palette" -> org.velvador.launcher.R.drawable.btn_ic_lg_palette
        "fingerprint" -> org.velvador.launcher.R.drawable.btn_ic_lg_fingerprint
        "lock" -> org.velvador.launcher.R.drawable.btn_ic_lg_lock
        "settings_mono" -> org.velvador.launcher.R.drawable.btn_ic_lg_settingsmono
        "tune" -> org.velvador.launcher.R.drawable.btn_ic_lg_tune
        "politics" -> org.velvador.launcher.R.drawable.news_ic_lg_politics
        "society" -> org.velvador.launcher.R.drawable.news_ic_lg_society
        "world" -> org.velvador.launcher.R.drawable.news_ic_lg_world
        "technology" -> org.velvador.launcher.R.drawable.news_ic_lg_technology
        "economy" -> org.velvador.launcher.R.drawable.news_ic_lg_economy
        "sports" -> org.velvador.launcher.R.drawable.news_ic_lg_sports
        "health" -> org.velvador.launcher.R.drawable.news_ic_lg_health
        "settings_gear" -> org.velvador.launcher.R.drawable.btn_ic_lg_sttings
        else -> org.velvador.launcher.R.drawable.btn_ic_lg_launcher
    }

    val bitmap = remember(drawableId) {
        try {
            android.graphics.BitmapFactory.decodeResource(context.resources, drawableId)?.asImageBitmap()
        } catch (e: Exception) {
            null
        }
    }

    if (bitmap != null) {
        androidx.compose.foundation.Image(
            bitmap = bitmap,
            contentDescription = contentDescription,
            modifier = modifier.size(size)
        )
    } else {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Info,
            contentDescription = contentDescription,
            modifier = modifier.size(size),
            tint = androidx.compose.ui.graphics.Color.Unspecified
        )
    }
}

// The minimized AI pill: a compact row that shows the conversation message count,
// a thinking indicator, and the expand and close actions.
@Composable
private fun MinimizedAiPill(
    messageCount: Int,
    isThinking: Boolean,
    onExpand: () -> Unit,
    onClose: () -> Unit,
) {
    val palette = VelvadorTheme.current
    // The whole row expands the conversation on tap, including the [⤢ Expand] label, which has no
    // handler of its own. The [✕ Close] label has its own clickable, which takes taps on it first,
    // so tapping it closes instead of expanding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(palette.colors.surfaceVariant.copy(alpha = 0.85f))
            .border(0.5.dp, palette.colors.primary.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
            .clickable(onClick = onExpand)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "\uDB81\uDEA9 AI Conversation ($messageCount msgs)",
                color = palette.colors.primary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            // The spinner text is composed only while the AI is thinking, so
            // rememberBrailleSpinner runs only in that state.
            if (isThinking) {
                Text(
                    rememberBrailleSpinner(80L) + " Thinking...",
                    color = palette.colors.info,
                    fontSize = 8.5.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "[⤢ Expand]",
                color = palette.colors.primary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                text = "[✕ Close]",
                color = palette.colors.error,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.clickable(onClick = onClose),
            )
        }
    }
}

// Inline autocomplete box: a list of search results with an optional SMS draft panel above it.
@Composable
fun InlineAutocompleteBox(
    searchItems: List<SearchItem>,
    selectedSearchIndex: Int = 0,
    directSmsDraft: SmsDraft? = null,
    isSmsMode: Boolean = false,
    hasContactsPermission: Boolean = true,
    onRequestContacts: () -> Unit = {},
    showHints: Boolean = true,
    onDismiss: () -> Unit = {},
    onLaunchApp: (AppInfo) -> Unit,
    onDialContact: (ContactInfo) -> Unit = {},
    onPopulateSms: (ContactInfo) -> Unit = {},
    onDialNumber: (String) -> Unit = {},
    onSendSms: (SmsDraft) -> Unit = {},
    onOpenSms: (SmsDraft) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val theme = VelvadorTheme.current
    // Remembered list state, shared by the LazyColumn and the selection-scroll effect below.
    val listState = rememberLazyListState()
    val configuration = LocalConfiguration.current
    // A hardware keyboard counts as present for a QWERTY configuration, Q/A keys or a Titan device
    val hasHardwareKeyboard = remember(configuration) {
        configuration.keyboard == Configuration.KEYBOARD_QWERTY ||
        KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_Q) ||
        KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_A) ||
        Build.MODEL.contains("Titan", ignoreCase = true)
    }

    // Keeps the keyboard selection in view. Each change of selectedSearchIndex scrolls the list to
    // that index if it lies within searchItems, so -1 or an index past the end does nothing.
    LaunchedEffect(selectedSearchIndex) {
        if (selectedSearchIndex in searchItems.indices) {
            listState.animateScrollToItem(selectedSearchIndex)
        }
    }

    // The caller's modifier comes first, then the fixed padding, theme-radius clip, 96% surface
    // background and primary border. Entries are spaced 2 dp apart.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(theme.style.cornerRadiusDp.dp))
            .background(theme.colors.surface.copy(alpha = 0.96f))
            .border(
                1.dp,
                theme.colors.primary.copy(alpha = 0.6f),
                RoundedCornerShape(theme.style.cornerRadiusDp.dp)
            )
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {

        // SMS Preview / Compose UI overlay
        val draft = directSmsDraft
        // The compose header appears only in SMS mode, for a draft that is not yet ready to send.
        // Tapping anywhere on it opens the draft in the SMS app. A blank phone number shows
        // "select contact below" in place of the number.
        if (isSmsMode && draft != null && !draft.isReadyToSend) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(4.dp))
                    .background(theme.colors.surfaceVariant.copy(alpha = 0.6f))
                    .clickable { onOpenSms(draft) }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(18.dp).clip(RoundedCornerShape(3.dp)).background(theme.colors.primary.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                        Text(text = "⠵", color = theme.colors.primary, fontSize = 10.sp)
                    }
                    Column {
                        Text(
                            text = "SMS ${draft.recipientName} (${draft.phoneNumber.ifBlank { "select contact below" }})",
                            color = theme.colors.primary, fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = "Type message: sms ${draft.recipientName} <message>",
                            color = theme.colors.onSurfaceMuted, fontSize = 9.sp, fontFamily = FontFamily.Monospace,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // [Compose] is a label only; the tap is handled by the whole header row.
                Text(text = "[Compose]", color = theme.colors.secondary, fontSize = 9.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            }
        }

        // Capped at 220 dp tall, so longer result lists scroll inside the panel. The list state
        // also lets the selection effect above scroll it.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // When contacts permission is missing, the banner is the first list item, ahead of all
            // results.
            if (!hasContactsPermission) {
                item { ContactsPermissionBanner(theme, onRequestContacts) }
            }
            // Each result type gets its own row, with click handlers built from the item and the
            // matching callback. SMS rows ignore the selection index. The other rows are
            // highlighted when their index in searchItems equals selectedSearchIndex.
            itemsIndexed(searchItems) { index, item ->
                when (item) {
                    is SearchItem.DirectSms -> {
                        InlineSmsRow(
                            sms = item,
                            theme = theme,
                            onOpenSms = OpenSmsAppClick(onOpenSms, item),
                            onSend = SendDirectSmsClick(onSendSms, item)
                        )
                    }
                    is SearchItem.Contact -> {
                        InlineContactRow(
                            item = item,
                            theme = theme,
                            selected = index == selectedSearchIndex,
                            hasHardwareKeyboard = hasHardwareKeyboard,
                            onClick = ContactTapClick(item, onPopulateSms, item.contact, onDialContact)
                        )
                    }
                    is SearchItem.App -> {
                        InlineAppRow(
                            item = item,
                            theme = theme,
                            selected = index == selectedSearchIndex,
                            hasHardwareKeyboard = hasHardwareKeyboard,
                            onClick = AppClick(onLaunchApp, item.app)
                        )
                    }
                    is SearchItem.DirectDial -> {
                        InlineActionRow(
                            action = item,
                            theme = theme,
                            selected = index == selectedSearchIndex,
                            hasHardwareKeyboard = hasHardwareKeyboard,
                            onClick = DialNumberClick(onDialNumber, item)
                        )
                    }
                }
            }
            // Shown only when hints are off and no contact is among the results. LauncherScreen
            // leaves showHints at its default of true, so this row never appears there. Tapping it
            // calls onDismiss.
            if (!showHints && searchItems.none { it is SearchItem.Contact }) {
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onDismiss() }
                            .padding(15.dp, 25.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("No results.", color = theme.colors.primary, fontSize = 14.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium)
                        Text("(close)", color = theme.colors.onSurfaceMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }
}

/**
 * One app result: a fixed glyph box, the app label ellipsized to one line, and an Enter hint when
 * there is a hardware keyboard. Selection changes the background to 20% primary and colors the
 * glyph and label primary.
 */
@Composable
private fun InlineAppRow(
    item: SearchItem.App,
    theme: VelvadorThemeDefinition,
    selected: Boolean,
    hasHardwareKeyboard: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(3.dp))
            .background(
                if (selected) theme.colors.primary.copy(alpha = 0.20f) else Color.Transparent
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(theme.colors.primary.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "◻",
                color = if (selected) theme.colors.primary else theme.colors.onSurfaceMuted,
                fontSize = 12.sp
            )
        }

        Text(
            text = item.app.label,
            color = if (selected) theme.colors.primary else theme.colors.onSurface,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // Touch-only devices get no hint. With a keyboard, the selected row shows "[↵ run]" and
        // every other row a dimmed arrow.
        if (hasHardwareKeyboard) {
            if (selected) {
                Text(
                    text = "[↵ run]",
                    color = theme.colors.primary,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold
                )
            } else {
                Text(
                    text = "↵",
                    color = theme.colors.onSurfaceMuted.copy(alpha = 0.7f),
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}

/** Prompt row with its label, text input, dial and call hints, status badge and voice button. */
@Composable
fun PromptInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onVoiceClick: () -> Unit,
    onTimeout: () -> Unit, // Called after focus is cleared by the inactivity timeout or Escape
    isAiConversationMode: Boolean = false,
    hasSearchItems: Boolean = false,
    onNavigateDown: (() -> Unit)? = null,
    onNavigateUp: (() -> Unit)? = null,
    onEscape: (() -> Unit)? = null, // Called when Escape is pressed during AI conversation
    // Changing this to a positive value requests focus on the prompt
    focusRequestId: Long = 0L,
    onFocusChanged: ((Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val theme = VelvadorTheme.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Remembered so that the same requester stays attached to the text field across
    // recompositions. The focus effects and the row's tap handler all go through it.
    val focusRequester = remember { FocusRequester() }

    // Detect physical keyboard presence: QWERTY configuration, a Q key, or a Titan model.
    val configuration = LocalConfiguration.current
    // When true, this bar never shows or hides the soft keyboard on any of its paths; it only
    // moves focus.
    val hasHardwareKeyboard = remember(configuration) {
        val isTitanModel = android.os.Build.MODEL.contains("Titan", ignoreCase = true)
        val reportsQwerty = configuration.keyboard == android.content.res.Configuration.KEYBOARD_QWERTY
        val hasQKey = android.view.KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_Q)
        reportsQwerty || hasQKey || isTitanModel
    }

    // 5-second inactivity tracker
    var isFocused by remember { mutableStateOf(false) }
    // Time of the last edit, focus gain or programmatic focus request. It is one of the timeout
    // effect's keys, so updating it restarts the timer.
    var lastTypingTimestamp by remember { mutableLongStateOf(0L) }

    // Text field state with the cursor position
    var textFieldValue by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }

    // Sync external value to TextFieldValue when different
    if (textFieldValue.text != value) {
        // Writing state during composition settles here because it only happens while the texts
        // differ, and afterward they match. An external change, such as the view model clearing
        // the prompt to "", resets the field and places the cursor at the end.
        textFieldValue = TextFieldValue(value, TextRange(value.length))
    }

    // Focus the input when there is text and it is not focused yet; retry once after a short delay.
    LaunchedEffect(value) {
        // Restarts on every value change and stamps the typing time, so the timeout counts from
        // it. A non-empty value arriving while the field is unfocused, for example text set from
        // outside, pulls focus to the field.
        lastTypingTimestamp = System.currentTimeMillis()
        if (value.isNotEmpty() && !isFocused) {
            // requestFocus throws IllegalStateException when the requester is not yet attached to
            // a composed node, as on the first frame. Waiting 50 ms gives layout time to attach it
            // before the single retry, and a failure of that retry is ignored.
            try {
                focusRequester.requestFocus()
                if (!hasHardwareKeyboard) {
                    keyboardController?.show()
                }
            } catch (e: Exception) {
                try {
                    delay(50L)
                    focusRequester.requestFocus()
                    if (!hasHardwareKeyboard) {
                        keyboardController?.show()
                    }
                } catch (ignored: Exception) {}
            }
        }
    }

    // Respond to focusRequestId changes
    LaunchedEffect(focusRequestId) {
        // Only positive ids request focus, and only a changed id restarts this effect. The caller
        // must therefore hand out a new id for each request; repeating the same id does nothing.
        // The cursor is moved to the end before focusing.
        if (focusRequestId > 0L) {
            lastTypingTimestamp = System.currentTimeMillis()
            // Move cursor to end
            textFieldValue = textFieldValue.copy(selection = TextRange(textFieldValue.text.length))
            try {
                focusRequester.requestFocus()
                if (!hasHardwareKeyboard) {
                    keyboardController?.show()
                }
            } catch (e: Exception) {
                try {
                    delay(50L)
                    focusRequester.requestFocus()
                    if (!hasHardwareKeyboard) {
                        keyboardController?.show()
                    }
                } catch (ignored: Exception) {}
            }
        }
    }

    // After 5 seconds without a change in focus, typing or value, clear focus and time out
    LaunchedEffect(isFocused, lastTypingTimestamp, value) {
        // No timer runs while the field is unfocused and empty, or at any time during an AI
        // conversation. An unfocused field that still holds text does time out.
        if ((!isFocused && value.isEmpty()) || isAiConversationMode) {
            return@LaunchedEffect
        }

        // Any change in focus, typing time or value cancels this coroutine mid-delay and starts a
        // new one, so the 5 s count starts at the last activity. For example, if "spo" is typed at
        // 0 s and nothing follows, at 5 s focus is cleared, the soft keyboard hides on touch
        // devices, and onTimeout runs; in LauncherScreen that empties the prompt.
        delay(5000L)
        focusManager.clearFocus()
        if (!hasHardwareKeyboard) {
            keyboardController?.hide()
        }
        onTimeout()
    }

    // Request focus and show the soft keyboard if needed
    val requestFocusAndShowKeyboard = {
        focusRequester.requestFocus()
        if (!hasHardwareKeyboard) {
            keyboardController?.show()
        }
    }

    val secondaryColor = theme.colors.secondary

    // The border shows the mode: secondary color during an AI conversation, primary while focused,
    // and the theme border color otherwise. In the first two cases it is also 1.5 times as thick,
    // so a 1 dp theme border becomes 1.5 dp.
    val borderColor = if (isAiConversationMode) secondaryColor else if (isFocused) theme.colors.primary else theme.colors.border
    // The whole row, not only the text field, takes taps without a ripple and focuses the input.
    // The mic box inside has its own clickable, which takes taps on it first.
    Row(
        modifier =
            modifier
                .padding(start = 8.dp, top = 1.dp, end = 8.dp, bottom = 7.dp)
                .clip(RoundedCornerShape(theme.style.cornerRadiusDp.dp))
                .background(theme.colors.surface.copy(alpha = 0.75f))
                .border(
                    width = if (isFocused || isAiConversationMode) (theme.style.borderWidthDp * 1.5f).dp else theme.style.borderWidthDp.dp,
                    color = borderColor,
                    shape = RoundedCornerShape(theme.style.cornerRadiusDp.dp)
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    requestFocusAndShowKeyboard()
                }
                .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The prefix switches to "ai> " during an AI conversation. It uses secondary in that mode,
        // primary while focused, and muted otherwise.
        Text(
            text = if (isAiConversationMode) "ai> " else "> ",
            color = if (isAiConversationMode) theme.colors.secondary else if (isFocused) theme.colors.primary else theme.colors.onSurfaceMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )

        // Dial and call modes come from DialInputHelper, applied to the external value. Dial mode
        // switches the soft keyboard to the phone layout, and both modes turn on the argument
        // hints in the decoration box.
        val isDialMode = DialInputHelper.isDialMode(value)
        val isCallMode = DialInputHelper.isCallMode(value)

        // Every edit passes through DialInputHelper.translateDialCharacters. When that changes the
        // text, the cursor moves to its end; otherwise the edit, including cursor and selection
        // moves, is kept as made. The view model is told only when the text differs from value, so
        // moving the cursor sends nothing, while every edit updates the typing time.
        androidx.compose.foundation.text.BasicTextField(
            value = textFieldValue,
            onValueChange = { newTfv ->
                var text = newTfv.text
                
                // Map typed characters to dial characters
                text = DialInputHelper.translateDialCharacters(text)
                
                textFieldValue = if (text != newTfv.text) newTfv.copy(text = text, selection = TextRange(text.length)) else newTfv
                lastTypingTimestamp = System.currentTimeMillis()
                if (text != value) {
                    onValueChange(text)
                }
            },
            modifier =
                Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onFocusChanged { state ->
                        isFocused = state.isFocused
                        // Gaining focus restarts the timeout and moves the cursor to the end. Each
                        // focus change is also reported upward; LauncherScreen forwards it to
                        // onPromptFocusChanged.
                        if (state.isFocused) {
                            lastTypingTimestamp = System.currentTimeMillis()
                            textFieldValue = textFieldValue.copy(selection = TextRange(textFieldValue.text.length))
                        }
                        onFocusChanged?.invoke(state.isFocused)
                    }
                    .onKeyEvent { keyEvent ->
                        val nativeEvent = keyEvent.nativeKeyEvent
                        val keyCode = nativeEvent.keyCode
                        
                        // Escape is consumed on both key down and key up, so neither reaches other
                        // handlers, but it acts only on key down, once per press. During an AI
                        // conversation with an onEscape handler it delegates to that handler.
                        // Otherwise it behaves like the timeout: it clears focus, hides the soft
                        // keyboard on touch devices and calls onTimeout.
                        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                            if (nativeEvent.action != KeyEvent.ACTION_DOWN) return@onKeyEvent true
                            if (isAiConversationMode && onEscape != null) {
                                onEscape()
                            } else {
                                focusManager.clearFocus()
                                if (!hasHardwareKeyboard) {
                                    keyboardController?.hide()
                                }
                                onTimeout()
                            }
                            return@onKeyEvent true
                        }
                        
                        // All other keys act only on key down. Other actions return false, so the
                        // text field and its parents still receive them.
                        if (nativeEvent.action != KeyEvent.ACTION_DOWN) return@onKeyEvent false
                        when (keyCode) {
                            // Up and Down, or Page Up and Page Down, move the result selection
                            // only when there are results and a handler. Otherwise the event is
                            // returned unhandled for normal cursor movement.
                            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PAGE_UP -> {
                                if (hasSearchItems && onNavigateUp != null) {
                                    onNavigateUp()
                                    true
                                } else {
                                    false
                                }
                            }
                            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> {
                                if (hasSearchItems && onNavigateDown != null) {
                                    onNavigateDown()
                                    true
                                } else {
                                    false
                                }
                            }
                            // On an empty prompt outside AI mode, Space submits the empty prompt
                            // instead of typing a space, and the event is consumed. With any text,
                            // or in AI mode, Space types normally.
                            KeyEvent.KEYCODE_SPACE -> {
                                if (value.isEmpty() && !isAiConversationMode) {
                                    // Space on an empty prompt submits
                                    focusManager.clearFocus()
                                    if (!hasHardwareKeyboard) {
                                        keyboardController?.hide()
                                    }
                                    onSubmit()
                                    true
                                } else {
                                    false
                                }
                            }
                            // Enter, numeric-pad Enter and D-pad center always submit and are
                            // consumed. In AI mode focus stays on the field, so the next message
                            // can be typed at once; otherwise focus is cleared first.
                            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                                if (!isAiConversationMode) {
                                    focusManager.clearFocus()
                                    if (!hasHardwareKeyboard) {
                                        keyboardController?.hide()
                                    }
                                }
                                onSubmit()
                                true
                            }
                            else -> false
                        }
                    },
            textStyle =
                androidx.compose.ui.text.TextStyle(
                    color = theme.colors.onSurface,
                    fontSize = 12.sp,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                ),
            keyboardOptions =
                KeyboardOptions(
                    keyboardType =
                        if (isDialMode) {
                            KeyboardType.Phone
                        } else {
                            KeyboardType.Text
                        },
                    imeAction = ImeAction.Go
                ),
            keyboardActions =
                KeyboardActions(
                    onGo = {
                        if (!isAiConversationMode) {
                            // The IME Go action matches the hardware Enter behavior: focus stays
                            // in AI mode and is cleared otherwise, and then the prompt is
                            // submitted.
                            focusManager.clearFocus()
                            if (!hasHardwareKeyboard) {
                                keyboardController?.hide()
                            }
                        }
                        onSubmit()
                    }
                ),
            singleLine = true,
            cursorBrush = androidx.compose.ui.graphics.SolidColor(if (isAiConversationMode) theme.colors.secondary else theme.colors.primary),
            decorationBox = { innerTextField ->
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The placeholder appears only in AI mode with an empty prompt. It is drawn
                    // before the inner field in the same Row, so the two share one line.
                    if (value.isEmpty() && isAiConversationMode) {
                        Text(
                            text = "Chat with AI...",
                            color = theme.colors.onSurfaceMuted.copy(alpha = 0.5f),
                            fontSize = 11.sp,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    innerTextField()

                    // A hint needs an exact, case-insensitive match of the field text to one of
                    // four forms, with or without a colon prefix or trailing space. "dial" shows "
                    // <phone number>", while "dial " shows "<phone number>" without the leading
                    // space, so there is only one gap. Once a digit is typed the match fails and
                    // the hint disappears.
                    val isDialPartial = textFieldValue.text.equals("dial", ignoreCase = true) ||
                                        textFieldValue.text.equals("dial ", ignoreCase = true) ||
                                        textFieldValue.text.equals(":dial", ignoreCase = true) ||
                                        textFieldValue.text.equals(":dial ", ignoreCase = true)
                    val isCallPartial = textFieldValue.text.equals("call", ignoreCase = true) ||
                                        textFieldValue.text.equals("call ", ignoreCase = true) ||
                                        textFieldValue.text.equals(":call", ignoreCase = true) ||
                                        textFieldValue.text.equals(":call ", ignoreCase = true)

                    // Both the helper's mode and the exact partial match are required. Text that
                    // the helper does not treat as dial or call mode gets no hint, even if it
                    // reads "dial" or "call".
                    if (isDialMode && isDialPartial) {
                        Text(
                            text = if (textFieldValue.text.endsWith(" ")) "<phone number>" else " <phone number>",
                            color = theme.colors.onSurfaceMuted.copy(alpha = 0.45f),
                            fontSize = 12.sp,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                        )
                    } else if (isCallMode && isCallPartial) {
                        Text(
                            text = if (textFieldValue.text.endsWith(" ")) "<contact name>" else " <contact name>",
                            color = theme.colors.onSurfaceMuted.copy(alpha = 0.45f),
                            fontSize = 12.sp,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                        )
                    }
                }
            }
        )

        // Render a compact "5s" activity badge when focused, OR "CHAT" badge when in AI conversation mode
        if (isFocused && !isAiConversationMode) {
            // The "5s" badge shows only while the inactivity timeout is running, that is, focused
            // and not in AI mode. It is static text and does not count down.
            androidx.compose.foundation.layout
                .Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(theme.colors.secondary.copy(alpha = 0.2f))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "5s",
                        color = theme.colors.secondary,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(4.dp))
        } else if (isAiConversationMode) {
            // In AI mode the CHAT badge takes the place of the timer badge, since the timeout is
            // off in that mode.
            androidx.compose.foundation.layout
                .Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(theme.colors.secondary.copy(alpha = 0.15f))
                        .border(0.5.dp, theme.colors.secondary, RoundedCornerShape(3.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "CHAT",
                        color = theme.colors.secondary,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(4.dp))
        }

        // The mic button only forwards taps to onVoiceClick; starting recognition is left to the
        // caller.
        androidx.compose.foundation.layout
            .Box(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(theme.colors.primary.copy(alpha = 0.15f))
                        .border(0.5.dp, theme.colors.primary, RoundedCornerShape(4.dp))
                        .clickable(onClick = onVoiceClick)
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "[mic]",
                    color = theme.colors.primary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
    }
}

// Keyboard submit action of the prompt bar: unless focus is kept, focus is cleared and
// (unless the keyboard is kept) the soft keyboard hidden, then the prompt is submitted.
private fun submitFromKeyboard(
    keepFocus: Boolean,
    focusManager: FocusManager,
    keepKeyboard: Boolean,
    keyboardController: SoftwareKeyboardController?,
    onSubmit: () -> Unit
) {
    if (!keepFocus) {
        focusManager.clearFocus()
        if (!keepKeyboard) {
            keyboardController?.hide()
        }
    }
    onSubmit()
}

// Focus change of the prompt bar: records the focus, reports it and, on gaining focus,
// marks the typing time and moves the cursor to the end of the text.
private fun handlePromptFocusChanged(
    onFocusChanged: ((Boolean) -> Unit)?,
    isFocused: MutableState<Boolean>,
    lastTypingTimestamp: MutableLongState,
    textFieldValue: MutableState<TextFieldValue>,
    focusState: FocusState
) {
    isFocused.value = focusState.isFocused
    onFocusChanged?.invoke(focusState.isFocused)
    if (focusState.isFocused) {
        lastTypingTimestamp.longValue = System.currentTimeMillis()
        textFieldValue.value = textFieldValue.value.copy(
            selection = TextRange(textFieldValue.value.text.length)
        )
    }
}

/**
 * Compact single-line HUD toast for workspace messages, themed with the current palette.
 * Tapping it dismisses it.
 */
@Composable
fun WorkspacePopupHud(
    message: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val theme = VelvadorTheme.current
    // The tap handler covers the whole pill, padding included. Corner radius, background and
    // border are fixed here, and only the colors come from the theme.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(theme.colors.surface.copy(alpha = 0.95f))
            .border(1.dp, theme.colors.primary.copy(alpha = 0.8f), RoundedCornerShape(16.dp))
            .clickable { onDismiss() }
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(theme.colors.primary)
            )
            // Limited to one line with no overflow setting, so longer messages are clipped rather
            // than ellipsized.
            Text(
                text = message,
                color = theme.colors.onSurface,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1
            )
        }
    }
}

/** A contact result: tapping dials it, or in SMS mode starts a message to it. */
@Composable
private fun InlineContactRow(
    item: SearchItem.Contact,
    theme: VelvadorThemeDefinition,
    selected: Boolean,
    hasHardwareKeyboard: Boolean = false,
    onClick: () -> Unit
) = InlineResultRow("☎", "${item.contact.name}  ${item.contact.phoneNumber}", if (item.isSmsMode) "sms" else "call", theme, selected, hasHardwareKeyboard, onClick)

/** The direct-dial result offered for a typed number. */
@Composable
private fun InlineActionRow(
    action: SearchItem.DirectDial,
    theme: VelvadorThemeDefinition,
    selected: Boolean,
    hasHardwareKeyboard: Boolean = false,
    onClick: () -> Unit
) = InlineResultRow("#", "dial ${action.number}", "dial", theme, selected, hasHardwareKeyboard, onClick)

/**
 * Shared row for contact and direct-dial results: a glyph and a one-line ellipsized label. On a
 * hardware-keyboard device the selected row also shows an Enter hint with the action word, such as
 * "[↵ call]" or "[↵ dial]". Unlike InlineAppRow, unselected rows show no hint.
 */
@Composable
private fun InlineResultRow(
    glyph: String,
    label: String,
    hint: String,
    theme: VelvadorThemeDefinition,
    selected: Boolean,
    hasHardwareKeyboard: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(3.dp))
            .background(if (selected) theme.colors.primary.copy(alpha = 0.20f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = glyph, color = if (selected) theme.colors.primary else theme.colors.onSurfaceMuted, fontSize = 12.sp)
        Text(
            text = label,
            color = if (selected) theme.colors.primary else theme.colors.onSurface,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (hasHardwareKeyboard && selected) {
            Text(text = "[↵ $hint]", color = theme.colors.primary, fontSize = 10.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        }
    }
}

/** A ready SMS draft: send it at once, or open it in the SMS app. */
@Composable
private fun InlineSmsRow(
    sms: SearchItem.DirectSms,
    theme: VelvadorThemeDefinition,
    onOpenSms: () -> Unit,
    onSend: () -> Unit
) {
    // The row itself takes no taps; only [Open] and [↵ Send] are clickable, each with its own
    // handler. The background always uses the selected shade, and the recipient and message share
    // one ellipsized line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(3.dp))
            .background(theme.colors.primary.copy(alpha = 0.20f))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "SMS ${sms.draft.recipientName}: ${sms.draft.message}",
            color = theme.colors.primary,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(text = "[Open]", color = theme.colors.secondary, fontSize = 10.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.clickable(onClick = onOpenSms))
        Text(text = "[↵ Send]", color = theme.colors.primary, fontSize = 10.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onSend))
    }
}
