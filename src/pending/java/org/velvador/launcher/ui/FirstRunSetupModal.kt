package org.velvador.launcher.ui

import android.content.res.Configuration
import android.os.Build
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.velvador.launcher.MainActivity
import org.velvador.launcher.model.AiModelProvider
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.CameraNotchLocation
import org.velvador.launcher.model.ClockSubWidget
import org.velvador.launcher.model.LauncherPermissionsState
import org.velvador.launcher.model.UserSettings
import org.velvador.launcher.model.WeatherInfo
import org.velvador.launcher.service.AiUsageStats
import org.velvador.launcher.theme.VelvadorTheme

@Composable
fun FirstRunSetupModal(
    currentSettings: UserSettings,
    allApps: List<AppInfo>,
    permissionsState: LauncherPermissionsState = LauncherPermissionsState(),
    weatherInfo: WeatherInfo = WeatherInfo(),
    initialStep: Int = 1,
    aiUsageStats: AiUsageStats = AiUsageStats(),
    onResetAiStats: () -> Unit = {},
    onListAiModels: suspend (AiModelProvider, String, String) -> Result<List<String>> = { _, _, _ -> Result.success(emptyList()) },
    activeWorkspace: Int = 1,
    onResetWorkspace: (Int) -> Unit = {},
    onTestNotchAnimation: () -> Unit = {},
    onSettingsChanged: (UserSettings) -> Unit = {},
    onDismiss: () -> Unit = {},
    onComplete: (UserSettings) -> Unit
) {
    val theme = VelvadorTheme.current
    
    // Hardware keyboard: QWERTY configuration, physical Q/A keys, or a Titan model
    val configuration = LocalConfiguration.current
    // Any one signal counts as a hardware keyboard: the QWERTY configuration, a physical Q or A
    // key, or a model name containing "Titan". Keying on the configuration makes this recompute
    // when a keyboard is attached or removed.
    val hasHardwareKeyboard = remember(configuration) {
        configuration.keyboard == Configuration.KEYBOARD_QWERTY ||
            KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_Q) ||
            KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_A) ||
            Build.MODEL.contains("Titan", ignoreCase = true)
    }
    
    // Dynamic step list for pagination tabs; the super key step only exists with a hardware keyboard
    val availableTabs = remember(hasHardwareKeyboard) {
        // Tab ids stay fixed at 1..6 and the step body dispatches on the id, while the labels are
        // renumbered for display. With a keyboard, ids and labels match one to one.
        if (hasHardwareKeyboard) {
            // The non-breaking space keeps the number and the word together in the single-line tab
            // label.
            listOf(
                SetupTab(1, "1.\u00A0Role"),
                SetupTab(2, "2.\u00A0Key"),
                SetupTab(3, "3.\u00A0AI"),
                SetupTab(4, "4.\u00A0Layout"),
                SetupTab(5, "5.\u00A0Widget"),
                SetupTab(6, "6.\u00A0About")
            )
        } else {
            // Without a keyboard there is no tab with id 2, so the labels shift down while the ids
            // keep their gaps. For example, the tab labelled "2. AI" has id 3, and "5. About" has
            // id 6.
            listOf(
                SetupTab(1, "1.\u00A0Role"),
                SetupTab(3, "2.\u00A0AI"),
                SetupTab(4, "3.\u00A0Layout"),
                SetupTab(5, "4.\u00A0Widget"),
                SetupTab(6, "5.\u00A0About")
            )
        }
    }

    // Out-of-range starting steps are clamped, and step 2 is redirected to 3 when no super key tab
    // exists. For example, 0 becomes 1, 9 becomes 6, and 2 without a keyboard becomes 3. The keys
    // reset the current step whenever initialStep or the keyboard state changes.
    var currentStep by remember(initialStep, hasHardwareKeyboard) {
        val step = initialStep.coerceIn(1, 6)
        mutableIntStateOf(if (!hasHardwareKeyboard && step == 2) 3 else step)
    }
    // The index is the position in availableTabs, not the id. It drives the header counter and the
    // back/next arithmetic. An id missing from the list falls back to 0, so the neighbours looked
    // up from it stay in range.
    val currentStepIndex = availableTabs.indexOfFirst { it.id == currentStep }.let { if (it >= 0) it else 0 }

    // Interactive states
    var workspaceExcludedMap by remember(currentSettings.workspaceExcludedPackages) { mutableStateOf(currentSettings.workspaceExcludedPackages) }
    // The workspace is dropped locally first so later snapshots and FINISH do not write its old
    // exclusions back. The caller is then told to reset it.
    val handleResetWorkspace: (Int) -> Unit = { workspace ->
        workspaceExcludedMap = workspaceExcludedMap - workspace
        onResetWorkspace(workspace)
    }

    // This runs once on first composition. It only checks contacts and microphone before asking
    // for all permissions, and it does nothing when no MainActivity instance exists.
    LaunchedEffect(Unit) {
        if (!permissionsState.hasContactsPermission || !permissionsState.hasRecordAudioPermission) {
            MainActivity.instance?.requestAllPermissions()
        }
    }

    // These states are initialised once from currentSettings and are not keyed. Later changes to
    // currentSettings do not overwrite what the user has chosen here, except for the workspace map
    // above.
    var selectedSuperKey by remember { mutableStateOf(currentSettings.superKey) }
    var selectedAiProvider by remember { mutableStateOf(currentSettings.aiProvider) }
    var aiEndpoint by remember { mutableStateOf(currentSettings.aiEndpoint) }
    var aiModel by remember { mutableStateOf(currentSettings.aiModel) }
    var aiApiKey by remember { mutableStateOf(currentSettings.aiApiKey) }
    var rocketChatUserId by remember { mutableStateOf(currentSettings.rocketChatUserId) }
    var rocketChatPrefix by remember { mutableStateOf(currentSettings.rocketChatPrefix) }
    // Existing pins win. Otherwise up to six apps are taken in allApps order, chosen by
    // case-insensitive label substrings. The list is snapshot state so toggling recomposes, and
    // toSet later collapses any duplicates.
    val selectedPinned = remember {
        mutableStateListOf<String>().apply {
            if (currentSettings.pinnedPackages.isNotEmpty()) {
                addAll(currentSettings.pinnedPackages)
            } else {
                // Preselect up to six common apps by label
                addAll(allApps
                    .filter { app ->
                        val l = app.label.lowercase()
                        "term" in l || "browser" in l || "chrome" in l || 
                        "firefox" in l || "signal" in l || "camera" in l || 
                        "phone" in l || "dialer" in l
                    }
                    .map { it.packageName }
                    .take(6))
            }
        }
    }
    var useUsageSort by remember { mutableStateOf(currentSettings.useUsageHistorySorting) }
    var hideSystemStatusBar by remember { mutableStateOf(currentSettings.hideSystemStatusBar) }
    var cameraNotchBridge by remember { mutableStateOf(currentSettings.cameraNotchBridge) }
    var cameraNotchLocation by remember { mutableStateOf(currentSettings.cameraNotchLocation) }
    var cameraNotchOffsetX by remember { mutableStateOf(currentSettings.cameraNotchOffsetX) }
    var cameraNotchOffsetY by remember { mutableStateOf(currentSettings.cameraNotchOffsetY) }
    var cameraNotchRadiusOffset by remember { mutableStateOf(currentSettings.cameraNotchRadiusOffset) }
    var notchNotificationAnimation by remember { mutableStateOf(currentSettings.notchNotificationAnimation) }
    var notchChargingAnimation by remember { mutableStateOf(currentSettings.notchChargingAnimation) }
    var notchThermalWarning by remember { mutableStateOf(currentSettings.notchThermalWarning) }
    var searchBarPlacement by remember { mutableStateOf(currentSettings.searchBarPlacement) }
    var autoHideSearchBar by remember { mutableStateOf(currentSettings.autoHideSearchBar) }
    var carouselStyle by remember { mutableStateOf(currentSettings.carouselStyle) }
    var rolodexScrollMode by remember { mutableStateOf(currentSettings.rolodexScrollMode) }
    var rolodexColumns by remember { mutableIntStateOf(currentSettings.rolodexColumns) }
    var weatherCity by remember { mutableStateOf(currentSettings.weatherCity) }
    var useFahrenheit by remember { mutableStateOf(currentSettings.useFahrenheit) }
    var showWeather by remember { mutableStateOf(currentSettings.showWeather) }
    var clockSubWidget by remember { mutableStateOf(currentSettings.clockSubWidget) }
    var surfSpotOverride by remember { mutableStateOf(currentSettings.surfSpotOverride) }
    var selectedNewsFeedUrl by remember { mutableStateOf(currentSettings.selectedNewsFeedUrl) }
    var selectedNewsFeedName by remember { mutableStateOf(currentSettings.selectedNewsFeedName) }

    val dialogFocusRequester = remember { FocusRequester() }
    
    // True while a text field inside a step has focus (tab key navigation is then ignored)
    var isAnyTextFieldFocused by remember { mutableStateOf(false) }

    // Snapshot builder for instant preview sync; notch values can be overridden with the value just set
    fun buildCurrentSnapshot(
        bridge: Boolean = cameraNotchBridge,
        location: CameraNotchLocation = cameraNotchLocation,
        offsetX: Int = cameraNotchOffsetX,
        offsetY: Int = cameraNotchOffsetY,
        radiusOffset: Int = cameraNotchRadiusOffset,
        notificationAnimation: Boolean = notchNotificationAnimation,
        chargingAnimation: Boolean = notchChargingAnimation,
        thermalWarning: Boolean = notchThermalWarning
    ): UserSettings {
        return currentSettings.copy(
            cameraNotchBridge = bridge,
            cameraNotchLocation = location,
            cameraNotchOffsetX = offsetX,
            cameraNotchOffsetY = offsetY,
            cameraNotchRadiusOffset = radiusOffset,
            notchNotificationAnimation = notificationAnimation,
            notchChargingAnimation = chargingAnimation,
            notchThermalWarning = thermalWarning,
            superKey = selectedSuperKey,
            aiProvider = selectedAiProvider,
            aiEndpoint = aiEndpoint,
            aiModel = aiModel,
            aiApiKey = aiApiKey,
            rocketChatUserId = rocketChatUserId,
            rocketChatPrefix = rocketChatPrefix,
            pinnedPackages = selectedPinned.toSet(),
            useUsageHistorySorting = useUsageSort,
            hideSystemStatusBar = hideSystemStatusBar,
            searchBarPlacement = searchBarPlacement,
            autoHideSearchBar = autoHideSearchBar,
            carouselStyle = carouselStyle,
            rolodexScrollMode = rolodexScrollMode,
            rolodexColumns = rolodexColumns,
            workspaceExcludedPackages = workspaceExcludedMap,
            weatherCity = weatherCity,
            useFahrenheit = useFahrenheit,
            showWeather = showWeather,
            clockSubWidget = clockSubWidget,
            surfSpotOverride = surfSpotOverride,
            selectedNewsFeedUrl = selectedNewsFeedUrl,
            selectedNewsFeedName = selectedNewsFeedName
        )
    }

    // The dialog column needs focus to receive key events at all. requestFocus can throw if the
    // requester is not attached yet, and that failure is swallowed.
    LaunchedEffect(Unit) {
        try {
            dialogFocusRequester.requestFocus()
        } catch (e: Exception) {}
    }

    // Each step change clears the text-field flag, because the field that set it leaves
    // composition. Focus then returns to the dialog column so arrow navigation keeps working.
    LaunchedEffect(currentStep) {
        isAnyTextFieldFocused = false
        try {
            dialogFocusRequester.requestFocus()
        } catch (e: Exception) {}
    }

    // Closing the dialog keeps the current choices
    val handleDismissWithSave: () -> Unit = {
        onComplete(buildCurrentSnapshot())
        onDismiss()
    }

    // Turning off the platform width is what lets fillMaxWidth(0.96f) measure against the screen
    // instead of the default dialog width.
    Dialog(
        onDismissRequest = handleDismissWithSave,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // focusRequester comes before focusable so the requester targets this node.
        // onPreviewKeyEvent sees keys before any child does.
        Column(
            modifier = Modifier
                .dismissOnHomeOrEscape(handleDismissWithSave)
                .focusRequester(dialogFocusRequester)
                .focusable()
                .onPreviewKeyEvent { e ->
                    if (isAnyTextFieldFocused || e.nativeKeyEvent.action != KeyEvent.ACTION_DOWN) {
                        false
                    } else when (e.nativeKeyEvent.keyCode) {
                        // Left and right arrows are consumed even at the first and last tab, so
                        // the press never falls through to other focus handling.
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            if (currentStepIndex > 0) currentStep = availableTabs[currentStepIndex - 1].id
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            if (currentStepIndex < availableTabs.size - 1) currentStep = availableTabs[currentStepIndex + 1].id
                            true
                        }
                        else -> false
                    }
                }
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.85f)
                .clip(RoundedCornerShape(theme.style.cornerRadiusDp.dp))
                .background(theme.colors.surface.copy(alpha = 0.98f))
                .border(
                    theme.style.borderWidthDp.dp,
                    theme.colors.borderFocused,
                    RoundedCornerShape(theme.style.cornerRadiusDp.dp)
                )
                .padding(14.dp)
        ) {
            // Fixed Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The counter shows the position, not the id. For example, step id 3 without a
                // keyboard reads "STEP 2/5".
                Text(
                    text = ":: SETUP [STEP ${currentStepIndex + 1}/${availableTabs.size}]",
                    color = theme.colors.primary,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // Closing with the cross saves like any other dismissal rather than discarding the
                // choices.
                Text(
                    text = "[\u2715]",
                    color = theme.colors.onSurfaceMuted,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .clickable { handleDismissWithSave() }
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                )
            }

            // Numbered Tab Selectors
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .padding(vertical = 1.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                availableTabs.forEach { tab ->
                    val isTabSelected = currentStep == tab.id
                    // weight(1f) gives every tab an equal share of the row, whether there are five
                    // tabs or six.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(3.dp))
                            .background(
                                if (isTabSelected) theme.colors.primary.copy(
                                    alpha = 0.20f
                                ) else theme.colors.surfaceVariant.copy(alpha = 0.50f)
                            )
                            .border(
                                if (isTabSelected) 1.dp else 0.5.dp,
                                if (isTabSelected) theme.colors.primary else theme.colors.border,
                                RoundedCornerShape(3.dp)
                            )
                            .clickable {
                                currentStep = tab.id
                            }
                            .padding(horizontal = 2.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = tab.title,
                            color = if (isTabSelected) theme.colors.primary else theme.colors.onSurfaceMuted,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 7.8.sp,
                            fontWeight = if (isTabSelected) FontWeight.Bold else FontWeight.Normal,
                            textAlign = TextAlign.Center,
                            maxLines = 1
                        )
                    }
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 6.dp),
                thickness = 1.dp,
                color = theme.colors.border
            )

            // Step Content Body
            Box(modifier = Modifier.weight(1f)) {
                // The body dispatches on the tab id, so the step numbers here must match the
                // SetupTab ids rather than their labels.
                when (currentStep) {
                    1 -> PermissionsStep(
                        permissionsState,
                        { MainActivity.instance?.requestAllPermissions() },
                        { MainActivity.instance?.requestDefaultHomeRole() },
                        { MainActivity.instance?.requestContactsPermission() },
                        { MainActivity.instance?.requestSmsPermission() },
                        { MainActivity.instance?.requestMicrophonePermission() },
                        { MainActivity.instance?.requestUsageAccess() },
                        { MainActivity.instance?.requestCalendarPermission() }
                    )
                    2 -> SuperKeyStep(
                        selectedSuperKey,
                        { selectedSuperKey = it }
                    )
                    3 -> AiConfigStep(
                        selectedAiProvider,
                        { provider ->
                            // Switching provider loads its defaults
                            selectedAiProvider = provider
                            // Switching provider always overwrites the model and endpoint with
                            // that provider's defaults.
                            aiModel = provider.defaultModel
                            aiEndpoint = provider.defaultEndpoint
                            // The key is replaced only when the provider ships a non-blank
                            // default, so a key the user typed survives a switch to a provider
                            // without one.
                            if (provider.defaultKey.isNotBlank()) {
                                aiApiKey = provider.defaultKey
                            }
                            // Choosing Rocket.Chat starts with an empty user id and prefix.
                            if (provider == AiModelProvider.ROCKETCHAT) {
                                rocketChatUserId = ""
                                rocketChatPrefix = ""
                            }
                        },
                        aiEndpoint,
                        { aiEndpoint = it },
                        aiModel,
                        { aiModel = it },
                        aiApiKey,
                        { aiApiKey = it },
                        rocketChatUserId,
                        { rocketChatUserId = it },
                        rocketChatPrefix,
                        { rocketChatPrefix = it },
                        aiUsageStats,
                        onResetAiStats,
                        onListAiModels,
                        { focused -> isAnyTextFieldFocused = focused }
                    )
                    4 -> AppsAndStyleStep(
                        allApps,
                        selectedPinned,
                        { pkg ->
                            if (selectedPinned.contains(pkg)) selectedPinned.remove(pkg)
                            else selectedPinned.add(pkg)
                        },
                        useUsageSort,
                        { useUsageSort = it },
                        hideSystemStatusBar,
                        {
                            // Setters that affect visible layout push a snapshot immediately for
                            // live preview. Setters that only assign local state take effect on
                            // FINISH or dismiss.
                            hideSystemStatusBar = it
                            onSettingsChanged(buildCurrentSnapshot())
                        },
                        cameraNotchBridge,
                        {
                            cameraNotchBridge = it
                            onSettingsChanged(buildCurrentSnapshot(bridge = it))
                        },
                        cameraNotchLocation,
                        {
                            cameraNotchLocation = it
                            onSettingsChanged(buildCurrentSnapshot(location = it))
                        },
                        cameraNotchOffsetX,
                        {
                            cameraNotchOffsetX = it
                            onSettingsChanged(buildCurrentSnapshot(offsetX = it))
                        },
                        cameraNotchOffsetY,
                        {
                            cameraNotchOffsetY = it
                            onSettingsChanged(buildCurrentSnapshot(offsetY = it))
                        },
                        cameraNotchRadiusOffset,
                        {
                            cameraNotchRadiusOffset = it
                            onSettingsChanged(buildCurrentSnapshot(radiusOffset = it))
                        },
                        notchNotificationAnimation,
                        {
                            notchNotificationAnimation = it
                            onSettingsChanged(buildCurrentSnapshot(notificationAnimation = it))
                        },
                        notchChargingAnimation,
                        {
                            notchChargingAnimation = it
                            onSettingsChanged(buildCurrentSnapshot(chargingAnimation = it))
                        },
                        notchThermalWarning,
                        {
                            notchThermalWarning = it
                            onSettingsChanged(buildCurrentSnapshot(thermalWarning = it))
                        },
                        searchBarPlacement,
                        { searchBarPlacement = it },
                        autoHideSearchBar,
                        { autoHideSearchBar = it },
                        carouselStyle,
                        {
                            carouselStyle = it
                            onSettingsChanged(buildCurrentSnapshot())
                        },
                        rolodexScrollMode,
                        {
                            rolodexScrollMode = it
                            onSettingsChanged(buildCurrentSnapshot())
                        },
                        rolodexColumns,
                        {
                            rolodexColumns = it
                            onSettingsChanged(buildCurrentSnapshot())
                        },
                        activeWorkspace,
                        workspaceExcludedMap,
                        handleResetWorkspace,
                        {
                            // Apply the current notch settings before playing the test animation
                            onSettingsChanged(buildCurrentSnapshot())
                            // The preview settings are pushed first so the test animation plays
                            // with the values currently on screen.
                            onTestNotchAnimation()
                        }
                    )
                    5 -> WidgetAndWeatherStep(
                        weatherCity,
                        { weatherCity = it },
                        useFahrenheit,
                        { useFahrenheit = it },
                        showWeather,
                        { showWeather = it },
                        clockSubWidget,
                        { clockSubWidget = it },
                        surfSpotOverride,
                        { surfSpotOverride = it },
                        selectedNewsFeedUrl,
                        selectedNewsFeedName,
                        { url, name ->
                            selectedNewsFeedUrl = url
                            selectedNewsFeedName = name
                        },
                        weatherInfo,
                        permissionsState.hasCalendarPermission,
                        { MainActivity.instance?.requestCalendarPermission() },
                        { focused -> isAnyTextFieldFocused = focused }
                    )
                    6 -> AboutStep(
                        hasHardwareKeyboard,
                        { focused -> isAnyTextFieldFocused = focused }
                    )
                    else -> {}
                }
            }
            Spacer(Modifier.height(8.dp))

            // Fixed Footer Navigation
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The 1dp spacer keeps the primary button pushed to the right edge under
                // SpaceBetween on the first step.
                if (currentStepIndex > 0) {
                    Button(
                        onClick = { currentStep = availableTabs[currentStepIndex - 1].id },
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = theme.colors.surfaceVariant)
                    ) {
                        Text(
                            text = "BACK",
                            color = theme.colors.onSurfaceMuted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                } else {
                    Spacer(Modifier.width(1.dp))
                }
                // NEXT moves to the next tab by index, skipping missing ids. On the last tab the
                // same button finishes setup.
                Button(
                    onClick = {
                        if (currentStepIndex < availableTabs.size - 1) {
                            currentStep = availableTabs[currentStepIndex + 1].id
                        } else {
                            // Only FINISH marks setup as completed. It trims weatherCity and
                            // surfSpotOverride, and it derives showSurfWidget from the chosen
                            // clock sub-widget, so SURF gives true and anything else gives false.
                            onComplete(
                                currentSettings.copy(
                                    superKey = selectedSuperKey,
                                    aiProvider = selectedAiProvider,
                                    aiEndpoint = aiEndpoint,
                                    aiModel = aiModel,
                                    aiApiKey = aiApiKey,
                                    rocketChatUserId = rocketChatUserId,
                                    rocketChatPrefix = rocketChatPrefix,
                                    pinnedPackages = selectedPinned.toSet(),
                                    useUsageHistorySorting = useUsageSort,
                                    hasCompletedSetup = true,
                                    weatherCity = weatherCity.trim(),
                                    useFahrenheit = useFahrenheit,
                                    showWeather = showWeather,
                                    showSurfWidget = clockSubWidget == ClockSubWidget.SURF,
                                    surfSpotOverride = surfSpotOverride.trim(),
                                    clockSubWidget = clockSubWidget,
                                    selectedNewsFeedUrl = selectedNewsFeedUrl,
                                    selectedNewsFeedName = selectedNewsFeedName,
                                    workspaceExcludedPackages = workspaceExcludedMap,
                                    hideSystemStatusBar = hideSystemStatusBar,
                                    cameraNotchBridge = cameraNotchBridge,
                                    cameraNotchLocation = cameraNotchLocation,
                                    cameraNotchOffsetX = cameraNotchOffsetX,
                                    cameraNotchOffsetY = cameraNotchOffsetY,
                                    cameraNotchRadiusOffset = cameraNotchRadiusOffset,
                                    notchNotificationAnimation = notchNotificationAnimation,
                                    notchChargingAnimation = notchChargingAnimation,
                                    notchThermalWarning = notchThermalWarning,
                                    searchBarPlacement = searchBarPlacement,
                                    autoHideSearchBar = autoHideSearchBar
                                )
                            )
                        }
                    },
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = theme.colors.primary)
                ) {
                    Text(
                        text = if (currentStepIndex < availableTabs.size - 1) "NEXT" else "FINISH",
                        color = theme.colors.surface,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }
}
