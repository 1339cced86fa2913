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

/**
 * This is the root launcher screen. It reads UI state from the view model and derives layout
 * choices from the device configuration. Every user action is forwarded to the view model; nothing
 * is changed locally.
 */
@Composable
fun LauncherScreen(
    viewModel: LauncherViewModel,
    onStartVoiceRecognition: () -> Unit = {}
) {
    // Every new state emission recomposes this screen.
    val uiState by viewModel.uiState.collectAsState()

    VelvadorLauncherTheme(themeDefinition = uiState.currentTheme) {
        val colors = VelvadorTheme.current
        val focusManager = LocalFocusManager.current
        val softwareKeyboardController = LocalSoftwareKeyboardController.current

        // Dynamically detect screen configuration to calculate Search Bar & Carousel layout placements
        val configuration = LocalConfiguration.current
        val view = LocalView.current

        // The result is recomputed whenever the configuration changes, such as when a keyboard is
        // attached or removed. Any one of three signals is enough: the configuration reports a
        // QWERTY keyboard, the key map has a Q key, or the model name matches.
        val hasPhysicalQwerty = remember(configuration) {
            val inputDeviceQwerty = configuration.keyboard == Configuration.KEYBOARD_QWERTY
            val devicePressesQ = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_Q)
            val isTitan = Build.MODEL.contains("Titan", ignoreCase = true)
            inputDeviceQwerty || devicePressesQ || isTitan
        }

        // This threshold uses screen height, not width. A 640 dp tall screen counts as wide, and a
        // 560 dp tall one does not.
        val isWide = configuration.screenHeightDp >= 600

        // An explicit setting wins. AUTO puts search at the top only on devices without a physical
        // keyboard and with a screen at least 600 dp tall.
        val htcTitanTopSearch = when (uiState.userSettings.searchBarPlacement) {
            SearchBarPlacement.TOP -> true
            SearchBarPlacement.BOTTOM -> false
            SearchBarPlacement.AUTO -> {
                // When auto: devices without a physical keyboard and with a tall screen get search at top
                !hasPhysicalQwerty && isWide
            }
        }

        // The value is remembered against the style, the keyboard flag and the height flag, so it
        // changes only when one of those three changes.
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

        // This value is always false when the search bar is placed at the top, because the top bar
        // is drawn separately and unconditionally. When auto-hide is on, the bottom bar still
        // shows if there is prompt text, if the prompt has focus, if SMS mode is on, or if an AI
        // conversation is open and expanded.
        val searchBarVisible = !htcTitanTopSearch && (
            !uiState.userSettings.autoHideSearchBar ||
            uiState.promptText.isNotEmpty() ||
            uiState.isPromptFocused ||
            uiState.isSmsMode ||
            (uiState.isAiConversationOpen && !uiState.isAiConversationMinimized)
        )

        // The cutout rect is keyed only on the view, so it is read once for that view. Before API
        // 28 there is no cutout API and the result is null. rootWindowInsets is also null until
        // the view is attached, and that case is null too. Only a cutout whose top edge is under
        // 350 px is used, and the first match wins when a screen reports several.
        val cutoutRect = remember(view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val insets = view.rootWindowInsets
                insets?.displayCutout?.boundingRects?.firstOrNull { it.top < 350 }
            } else {
                null
            }
        }

        // view.width is 0 until the view has been laid out, so the ratio below is taken only when
        // the width is positive.
        val windowWidth = view.width
        val baseNotchLocation = when (uiState.userSettings.cameraNotchLocation) {
            CameraNotchLocation.AUTO -> {
                if (cutoutRect != null && windowWidth > 0) {
                    // This is the horizontal position of the cutout centre as a fraction of the
                    // window width. For example, a centre at x = 540 on a 1080 px window gives
                    // 0.5, which is TOP_CENTER. A centre at 150 gives about 0.14, which is
                    // TOP_LEFT, and a centre at 900 gives about 0.83, which is TOP_RIGHT.
                    val centerRatio = cutoutRect.centerX().toFloat() / windowWidth
                    when {
                        centerRatio < 0.35f -> CameraNotchLocation.TOP_LEFT
                        centerRatio > 0.65f -> CameraNotchLocation.TOP_RIGHT
                        else -> CameraNotchLocation.TOP_CENTER
                    }
                } else {
                    // With no usable cutout, a device with a physical keyboard defaults to the
                    // left and every other device defaults to the centre.
                    if (hasPhysicalQwerty) CameraNotchLocation.TOP_LEFT else CameraNotchLocation.TOP_CENTER
                }
            }
            else -> uiState.userSettings.cameraNotchLocation
        }

        // TOP_LEFT and any location not listed here map to the LEFT bridge.
        val notchBridgeType = when (baseNotchLocation) {
            CameraNotchLocation.TOP_CENTER -> NotchBridgeType.CENTER
            CameraNotchLocation.TOP_RIGHT -> NotchBridgeType.RIGHT
            else -> NotchBridgeType.LEFT
        }

        val searchItems = remember(uiState) { uiState.searchItems }

        // The hero is hidden on workspaces 4 and 5, which render the notification hub and the news
        // carousel below.
        val showHero = uiState.userSettings.showAsciiHero && uiState.activeWorkspace != 5 && uiState.activeWorkspace != 4
        // The results box is also shown with no search items in two cases. One is when SMS mode
        // has a direct draft. The other is when contacts permission is missing and the prompt has
        // text; the box receives hasContactsPermission and onRequestContacts for that case.
        val hasInlineResults = searchItems.isNotEmpty() ||
            (uiState.isSmsMode && uiState.directSmsDraft != null) ||
            (!uiState.hasContactsPermission && uiState.promptText.isNotBlank())
        // A paused track still counts as active as long as it has a title.
        val isMediaActive = uiState.mediaInfo.isPlaying || uiState.mediaInfo.title.isNotBlank()

        // This runs once on first composition, so the launcher never opens with the prompt focused
        // or the soft keyboard up.
        LaunchedEffect(Unit) {
            focusManager.clearFocus()
            softwareKeyboardController?.hide()
        }

        // This re-runs on every workspace change, including the first composition, so focus and
        // the keyboard never carry over to the new workspace.
        LaunchedEffect(uiState.activeWorkspace) {
            focusManager.clearFocus()
            softwareKeyboardController?.hide()
        }

        LaunchedEffect(uiState.userSettings.hideSystemStatusBar) {
        }

        // Variants named "day" or "light", in any letter case, get no scrim. Every other variant
        // is darkened with black at the user's alpha.
        val wallpaperScrimColor = if (uiState.currentTheme.variant.equals("day", true) || uiState.currentTheme.variant.equals("light", true)) {
            Color.Transparent
        } else {
            Color.Black.copy(alpha = uiState.userSettings.wallpaperScrimAlpha)
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(wallpaperScrimColor)
                .then(if (uiState.userSettings.hideSystemStatusBar) Modifier else Modifier.statusBarsPadding())
                .then(if (hasPhysicalQwerty) Modifier else Modifier.imePadding())
                .pointerInput(Unit) {
                    // With a Unit key, the tap detector is installed once and is not restarted on
                    // recomposition.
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
                                userName = totalInstalledApps,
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
                        // This overlays the top column from the same corner. A zIndex of 10 draws
                        // it above both the bar and the hero.
                        CameraNotchConnector(
                            hasHeroAreaAbove = showHero,
                            isStatusBarHidden = uiState.userSettings.hideSystemStatusBar,
                            absoluteCameraNotchLocation = baseNotchLocation,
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
                if (htcTitanTopSearch) {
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
                    // Workspace 4 shows the notification hub and workspace 5 shows the news
                    // carousel. Every other workspace shows an app carousel in the chosen style.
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
                            // A workspace with no entry in the map reads as null, and null counts
                            // as having no excluded apps.
                            val hasExcludedApps = !uiState.userSettings.workspaceExcludedPackages[uiState.activeWorkspace].isNullOrEmpty()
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
                                // Unlike the rolodex, this carousel only wraps its height. The
                                // parent box's centre alignment keeps it vertically centred in the
                                // remaining space.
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

                    // Bottom arrangement anchors the AI tray to the bottom edge of the workspace
                    // area.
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
                            AiConversationContent(viewModel.uiState.collectAsState(), viewModel)
                        }
                    }
                }

                // In a Column, order sets stacking from top to bottom: the minimized pill, then
                // the results box, then the media bar, then the search bar at the bottom.
                if (!htcTitanTopSearch) {
                    // --- Search bar docked at the bottom ---
                    if (uiState.isAiConversationOpen && uiState.isAiConversationMinimized) {
                        MinimizedAiPill(
                            uiState.aiConversationMessages.size,
                            uiState.isAiThinking,
                            { viewModel.expandAiConversation() },
                            { viewModel.closeAiConversation() }
                        )
                    }

                    // Results need the bar visible as well, so they never float above an
                    // auto-hidden bar. They fade in over 150 ms while expanding upward, and on
                    // exit they shrink over 200 ms.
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

                    // The media bar appears only on workspaces 1 to 3 and only while media is
                    // active.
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
                    }
                } else {
                    // When search is at the top, the media bar still sits at the bottom of the
                    // column, with the same workspace rule but no zIndex.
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

                // This is copied to a local so the null check smart-casts; a property read through
                // uiState cannot be smart-cast.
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
                // A workspace with no exclusions gets an empty set, so the modal never receives
                // null.
                val workspaceExcluded = uiState.userSettings.workspaceExcludedPackages[uiState.activeWorkspace] ?: emptySet()
                // These package names are collected into a set for membership checks against the
                // full app list.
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

            // This is copied to a local so the modal lambdas and the smart cast see one non-null
            // app.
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
                            newSettings.copy(hasCompletedFirstRun = true)
                        )
                        viewModel.dismissFirstRunSetup()
                    }
                )
            }

            if (uiState.showThemePicker) {
                // The key is always true inside this branch. The remembered list is dropped when
                // the picker closes, so the icon packs are queried again each time the picker
                // opens, not on every recomposition.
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

            // This lifts the workspace popup clear of whichever bottom bar is showing. The search
            // bar takes priority, then the media bar on workspaces 1 to 3, and otherwise the base
            // offset applies.
            val popupPadding = when {
                searchBarVisible -> 103.dp
                isMediaActive && uiState.activeWorkspace in 1..3 -> 101.dp
                else -> 59.dp
            }

            AnimatedVisibility(
                visible = uiState.workspacePopupMessage != null,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = popupPadding),
                enter = fadeIn(animationSpec = tween(80)) + scaleIn(animationSpec = tween(80), initialScale = 0.92f),
                exit = fadeOut(animationSpec = tween(200))
            ) {
                // The message is read again here. While the exit animation runs it can already be
                // null, and then nothing is drawn inside the box.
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

/**
 * This draws a bitmap icon chosen by a string id. If decoding fails, it falls back to the Material
 * Info icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LiquidGlassIcon(
    id: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: androidx.compose.ui.unit.Dp = 20.dp
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Unknown ids fall back to the launcher icon, so a misspelled id still draws something.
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

    // Decoding happens once per drawable id. decodeResource returns null for resources it cannot
    // decode as a bitmap, such as vector XML, and that also leads to the fallback. Only Exceptions
    // are caught here; out-of-memory is an Error and still propagates.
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
        // An Unspecified tint keeps the icon's own colours instead of the surrounding content
        // colour.
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Info,
            contentDescription = contentDescription,
            modifier = modifier.size(size),
            tint = androidx.compose.ui.graphics.Color.Unspecified
        )
    }
}
