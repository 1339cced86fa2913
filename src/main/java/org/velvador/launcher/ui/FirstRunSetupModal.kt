/*
 * Runs the launcher's first-run setup as a full-screen dialog of numbered steps, with helper
 * composables that fill each step's lazy list. FirstRunSetupModal keeps every choice in local
 * Compose state seeded from currentSettings and passes values and setter lambdas down to the step
 * composables. It turns that state back into a UserSettings copy in three places: live previews
 * through onPreviewSettings, dismissal through onSave followed by onDismiss, and the FINISH
 * button, which also marks the first run as done. Step ids stay fixed from 1 to 6, while the
 * visible tab list drops id 2 when no hardware keyboard is detected, so paging always walks the
 * tab list by position. Text fields report their focus upward so that the dialog's arrow-key
 * paging stays out of their way.
 */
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.delay
import org.velvador.launcher.model.SuperKeyOption
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.velvador.launcher.model.CarouselStyle
import org.velvador.launcher.model.RolodexScrollMode
import org.velvador.launcher.model.SearchBarPlacement
import org.velvador.launcher.theme.VelvadorThemeDefinition
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import android.content.pm.PackageManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * Only onSave has no default, so a caller must at least supply it. onTestAiConnection is reused as
 * the model-list fetcher of the AI step, and the Result of model names it returns fills that
 * step's model chips. activeWorkspace and onResetExcluded drive the workspace reset row, where
 * onResetExcluded receives either a workspace number or null for all workspaces. onPreviewSettings
 * receives a full UserSettings snapshot each time a layout-affecting option changes, before
 * anything is saved.
 */
@Composable
fun FirstRunSetupModal(
    currentSettings: UserSettings,
    allApps: List<AppInfo>,
    permissionsState: LauncherPermissionsState = LauncherPermissionsState(),
    weatherInfo: WeatherInfo = WeatherInfo(),
    initialStep: Int = 1,
    aiUsageStats: AiUsageStats = AiUsageStats(),
    onResetAiStats: () -> Unit = {},
    onTestAiConnection: suspend (AiModelProvider, String, String) -> Result<List<String>> = { _, _, _ -> Result.success(emptyList()) },
    activeWorkspace: Int = 1,
    onResetExcluded: (Int?) -> Unit = {},
    onTriggerNotch: () -> Unit = {},
    onPreviewSettings: (UserSettings) -> Unit = {},
    onDismiss: () -> Unit = {},
    onSave: (UserSettings) -> Unit
) {
    val theme = VelvadorTheme.current
    
    // Hardware keyboard: QWERTY configuration, physical Q/A keys, or a Titan model
    val configuration = LocalConfiguration.current
    // Recomputed only when the configuration object changes, for example after a keyboard is
    // attached. The result decides whether the Key step exists at all, and it also keys
    // availableTabs and currentStep below, so a change rebuilds both.
    val hasHardwareKeyboard = remember(configuration) {
        configuration.keyboard == Configuration.KEYBOARD_QWERTY ||
            KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_Q) ||
            KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_A) ||
            Build.MODEL.contains("Titan", ignoreCase = true)
    }
    
    // Dynamic step list for pagination tabs; the super key step only exists with a hardware keyboard
    val availableTabs = remember(hasHardwareKeyboard) {
        // Ids are the same in both lists, so the step switch further down can match on them; only
        // the numbers in the titles shift. Without a keyboard, id 3 is titled 2 and the list has
        // five entries. The no-break space keeps each number joined to its word inside the narrow
        // tab.
        if (hasHardwareKeyboard) {
            listOf(
                SetupTab(1, "1.\u00A0Role"),
                SetupTab(2, "2.\u00A0Key"),
                SetupTab(3, "3.\u00A0AI"),
                SetupTab(4, "4.\u00A0Layout"),
                SetupTab(5, "5.\u00A0Widget"),
                SetupTab(6, "6.\u00A0About")
            )
        } else {
            listOf(
                SetupTab(1, "1.\u00A0Role"),
                SetupTab(3, "2.\u00A0AI"),
                SetupTab(4, "3.\u00A0Layout"),
                SetupTab(5, "4.\u00A0Widget"),
                SetupTab(6, "5.\u00A0About")
            )
        }
    }

    // Holds a tab id, not a position. The start step is clamped to 1..6, and id 2 becomes 3 when
    // there is no Key step: initialStep 9 opens About, and initialStep 2 on a device without a
    // keyboard opens AI. Because remember is keyed on both inputs, a change to either one resets
    // the current step.
    var currentStep by remember(initialStep, hasHardwareKeyboard) {
        val step = initialStep.coerceIn(1, 6)
        mutableIntStateOf(if (!hasHardwareKeyboard && step == 2) 3 else step)
    }
    // Position of currentStep inside availableTabs; an id missing from the list falls back to
    // position 0. With no keyboard and currentStep 4, this is 2, so the header reads STEP 3/5 and
    // BACK moves to id 3.
    val currentStepIndex = availableTabs.indexOfFirst { it.id == currentStep }.let { if (it >= 0) it else 0 }

    // Interactive states
    var workspaceExcludedMap by remember(currentSettings.workspaceExcludedPackages) { mutableStateOf(currentSettings.workspaceExcludedPackages) }
    // The workspace (every one for null) is dropped locally first so later snapshots and FINISH do not write its old
    // exclusions back. The caller is then told to reset it.
    val handleResetWorkspace: (Int?) -> Unit = { workspace ->
        workspaceExcludedMap = if (workspace != null) workspaceExcludedMap - workspace else emptyMap()
        onResetExcluded(workspace)
    }

    // Runs once each time the dialog enters composition. If contacts or record-audio permission is
    // missing, every permission is requested through the activity instance; nothing happens when
    // that instance is null. Other missing permissions on their own do not trigger this request.
    LaunchedEffect(Unit) {
        if (!permissionsState.hasContactsPermission || !permissionsState.hasRecordAudioPermission) {
            MainActivity.instance?.requestAllPermissions()
        }
    }

    // This value and those that follow are read from currentSettings only on first composition,
    // because their remember calls take no key. A new currentSettings passed later leaves the
    // user's edits in place, whereas workspaceExcludedMap above resets to the new map.
    var selectedSuperKey by remember { mutableStateOf(currentSettings.superKey) }
    var selectedAiProvider by remember { mutableStateOf(currentSettings.aiProvider) }
    var aiEndpoint by remember { mutableStateOf(currentSettings.aiEndpoint) }
    var aiModel by remember { mutableStateOf(currentSettings.aiModel) }
    var aiApiKey by remember { mutableStateOf(currentSettings.aiApiKey) }
    var rocketChatUserId by remember { mutableStateOf(currentSettings.rocketChatUserId) }
    var rocketChatPrefix by remember { mutableStateOf(currentSettings.rocketChatPrefix) }
    // An observable list, so that toggling a pin recomposes the app rows. Stored pins keep their
    // stored order. When none are stored, the first six apps in allApps order whose lowercase
    // label contains one of the listed words are preselected. For example, a label of Firefox
    // Nightly matches through firefox, and an app matching several words is still added only once
    // because each app is tested once.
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
    // Int state holder for the rolodex column count. The stepper clamps changes to 3..5, but the
    // starting value is taken as stored.
    var rolodexColumns by remember { mutableIntStateOf(currentSettings.rolodexColumns) }
    var weatherCity by remember { mutableStateOf(currentSettings.weatherCity) }
    var useFahrenheit by remember { mutableStateOf(currentSettings.useFahrenheit) }
    var showWeather by remember { mutableStateOf(currentSettings.showWeather) }
    var clockSubWidget by remember { mutableStateOf(currentSettings.clockSubWidget) }
    var surfSpotOverride by remember { mutableStateOf(currentSettings.surfSpotOverride) }
    var selectedNewsFeedUrl by remember { mutableStateOf(currentSettings.selectedNewsFeedUrl) }
    var selectedNewsFeedName by remember { mutableStateOf(currentSettings.selectedNewsFeedName) }

    // Focus target for the dialog column, so that its key handler receives arrow keys without the
    // user first tapping inside the dialog.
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
        // Starts from currentSettings, so any field the dialog does not edit keeps its stored
        // value. The eight notch fields come from the parameters, which lets each notch setter
        // pass the value it has just written; every other field is read from the current state.
        // Unlike the FINISH path, this leaves isFirstRunDone and showSurfReport as stored and does
        // not trim weatherCity or surfSpotOverride. pinnedPackages turns the ordered list into a
        // set.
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

    // Requests focus as soon as the dialog content is composed. requestFocus throws when the
    // requester is not yet attached to a focusable node, and the empty catch discards that
    // exception so the dialog still opens.
    LaunchedEffect(Unit) {
        try {
            dialogFocusRequester.requestFocus()
        } catch (e: Exception) {}
    }

    // Runs on first composition and again after every step change. The flag is cleared first so
    // that a true value left behind by a field of the previous step cannot keep arrow paging
    // switched off. Focus then returns to the dialog column, so the arrow keys work at once on the
    // new step.
    LaunchedEffect(currentStep) {
        isAnyTextFieldFocused = false
        try {
            dialogFocusRequester.requestFocus()
        } catch (e: Exception) {}
    }

    // Closing the dialog keeps the current choices
    val handleDismissWithSave: () -> Unit = {
        onSave(buildCurrentSnapshot())
        onDismiss()
    }

    // usePlatformDefaultWidth = false lets the column size itself to 96% of the width and 85% of
    // the height instead of taking the platform dialog width. Back presses and outside taps arrive
    // at onDismissRequest, so they save before closing.
    Dialog(
        onDismissRequest = handleDismissWithSave,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The column is made focusable and bound to dialogFocusRequester so it can hold focus
        // itself. Because it is an ancestor of every step's controls, its onPreviewKeyEvent sees
        // each key before a focused child does. dismissOnHomeOrEscape is handed the same
        // save-then-dismiss action as the close mark.
        Column(
            modifier = Modifier
                .dismissOnHomeOrEscape(handleDismissWithSave)
                .focusRequester(dialogFocusRequester)
                .focusable()
                .onPreviewKeyEvent { e ->
                    if (isAnyTextFieldFocused || e.nativeKeyEvent.action != KeyEvent.ACTION_DOWN) {
                        // Key-up events, and any key while a text field has focus, pass through
                        // unhandled. This leaves the arrow keys to fields for moving the cursor,
                        // and it keeps a single press from paging on both its down and its up
                        // event.
                        false
                    } else when (e.nativeKeyEvent.keyCode) {
                        // Left and right are consumed even on the first or last tab, where they
                        // change nothing, so they never reach other focus handling. Every other
                        // key returns false and continues.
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
                // Shows the position in the visible tab list, not the step id: the AI step reads
                // STEP 2/5 without a keyboard and STEP 3/6 with one.
                Text(
                    text = ":: SETUP [STEP ${currentStepIndex + 1}/${availableTabs.size}]",
                    color = theme.colors.primary,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // The close mark saves the current choices before dismissing, the same as a back
                // press or an outside tap.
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
                // One tab of equal width per entry. A tap jumps straight to that id and skips any
                // steps in between, leaving their values untouched.
                availableTabs.forEach { tab ->
                    val isTabSelected = currentStep == tab.id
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
                // Selects content by step id. Each step sees only values and setter lambdas; state
                // a step remembers itself, such as the AI model list or the bug report text, is
                // lost when another step replaces it here. The else branch covers ids outside
                // 1..6, which the clamp and the tab ids rule out.
                when (currentStep) {
                    // Every grant action goes through MainActivity.instance and does nothing when
                    // that instance is null. The step shows permissionsState as passed in, so
                    // granted badges change only when the caller passes a new state.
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
                    // Receives the dialog's onTestAiConnection as its model-list fetcher, along
                    // with the focus lambda that switches arrow paging off while a field is being
                    // edited.
                    3 -> AiConfigStep(
                        selectedAiProvider,
                        { provider ->
                            // Switching provider loads its defaults
                            selectedAiProvider = provider
                            // Switching provider always overwrites the model and endpoint with
                            // that provider's defaults, so a custom model or URL typed for the
                            // previous provider is lost.
                            aiModel = provider.defaultModel
                            aiEndpoint = provider.defaultEndpoint
                            // The key is replaced only when the new provider has a non-blank
                            // default key; otherwise the key typed for the previous provider stays
                            // in the field.
                            if (provider.defaultKey.isNotBlank()) {
                                aiApiKey = provider.defaultKey
                            }
                            // Selecting ROCKETCHAT clears its user id and prefix, so both must be
                            // entered again each time it is chosen.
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
                        onTestAiConnection,
                        { focused -> isAnyTextFieldFocused = focused }
                    )
                    // Pins toggle by package name: a name already in the list is removed,
                    // otherwise it is appended, so the list keeps tap order. Setters that change
                    // the visible layout (status bar, notch, carousel, rolodex) push a preview
                    // snapshot right after writing state. Usage sort, search bar placement and
                    // auto-hide only update state and reach the caller when settings are saved.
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
                            hideSystemStatusBar = it
                            onPreviewSettings(buildCurrentSnapshot())
                        },
                        cameraNotchBridge,
                        {
                            cameraNotchBridge = it
                            // The notch setters pass their new value to buildCurrentSnapshot
                            // explicitly, so the preview carries exactly the value from this
                            // event.
                            onPreviewSettings(buildCurrentSnapshot(bridge = it))
                        },
                        cameraNotchLocation,
                        {
                            cameraNotchLocation = it
                            onPreviewSettings(buildCurrentSnapshot(location = it))
                        },
                        cameraNotchOffsetX,
                        {
                            cameraNotchOffsetX = it
                            onPreviewSettings(buildCurrentSnapshot(offsetX = it))
                        },
                        cameraNotchOffsetY,
                        {
                            cameraNotchOffsetY = it
                            onPreviewSettings(buildCurrentSnapshot(offsetY = it))
                        },
                        cameraNotchRadiusOffset,
                        {
                            cameraNotchRadiusOffset = it
                            onPreviewSettings(buildCurrentSnapshot(radiusOffset = it))
                        },
                        notchNotificationAnimation,
                        {
                            notchNotificationAnimation = it
                            onPreviewSettings(buildCurrentSnapshot(notificationAnimation = it))
                        },
                        notchChargingAnimation,
                        {
                            notchChargingAnimation = it
                            onPreviewSettings(buildCurrentSnapshot(chargingAnimation = it))
                        },
                        notchThermalWarning,
                        {
                            notchThermalWarning = it
                            onPreviewSettings(buildCurrentSnapshot(thermalWarning = it))
                        },
                        searchBarPlacement,
                        { searchBarPlacement = it },
                        autoHideSearchBar,
                        { autoHideSearchBar = it },
                        carouselStyle,
                        {
                            carouselStyle = it
                            onPreviewSettings(buildCurrentSnapshot())
                        },
                        rolodexScrollMode,
                        {
                            rolodexScrollMode = it
                            onPreviewSettings(buildCurrentSnapshot())
                        },
                        rolodexColumns,
                        {
                            rolodexColumns = it
                            onPreviewSettings(buildCurrentSnapshot())
                        },
                        activeWorkspace,
                        workspaceExcludedMap,
                        handleResetWorkspace,
                        {
                            // Apply the current notch settings before playing the test animation
                            onPreviewSettings(buildCurrentSnapshot())
                            onTriggerNotch()
                        }
                    )
                    // The news feed URL and name arrive together in one callback, so the two
                    // always change as a pair. Calendar permission is read from permissionsState
                    // and requested through the activity instance.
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
                    // The About step receives only the keyboard flag and the focus lambda used by
                    // its bug report fields.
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
                // BACK appears only after the first visible tab. Otherwise a 1dp spacer fills the
                // left slot, so SpaceBetween still pushes the NEXT/FINISH button to the right
                // edge.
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
                // On every tab except the last, this moves to the next tab's id. On the last tab
                // it calls onSave only, without onDismiss.
                Button(
                    onClick = {
                        if (currentStepIndex < availableTabs.size - 1) {
                            currentStep = availableTabs[currentStepIndex + 1].id
                        } else {
                            // The final save sets isFirstRunDone and derives showSurfReport from
                            // the sub-widget: SURF gives true and any other choice gives false. It
                            // also trims the weather city and the surf spot, so a city typed as "
                            // Paris " is stored as "Paris". pinnedPackages becomes a set, which
                            // drops the tap order kept in selectedPinned.
                            onSave(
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
                                    isFirstRunDone = true,
                                    weatherCity = weatherCity.trim(),
                                    useFahrenheit = useFahrenheit,
                                    showWeather = showWeather,
                                    showSurfReport = clockSubWidget == ClockSubWidget.SURF,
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
                                    autoHideSearchBar = autoHideSearchBar,
                                    carouselStyle = carouselStyle,
                                    rolodexScrollMode = rolodexScrollMode,
                                    rolodexColumns = rolodexColumns
                                )
                            )
                        }
                    },
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = theme.colors.primary)
                ) {
                    // The label uses the same last-tab test as onClick, so FINISH appears exactly
                    // when a press will save.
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

// Lays out the permission request items of the first-run setup in a lazy column.
@Composable
fun PermissionsStep(
    permissionsState: LauncherPermissionsState,
    onRequestAll: () -> Unit,
    onRequestHome: () -> Unit,
    onRequestContacts: () -> Unit,
    onRequestSms: () -> Unit,
    onRequestAudio: () -> Unit,
    onRequestUsage: () -> Unit,
    onRequestCalendar: () -> Unit = {},
) {
    val theme = VelvadorTheme.current
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { PermissionsIntroItem(theme, onRequestAll) }
        item { DefaultHomePermissionItem(permissionsState, onRequestHome) }
        item { ContactsPermissionItem(permissionsState, onRequestContacts) }
        // Some row helpers return a content function that is then invoked with the item scope,
        // while others are composables placed directly in the item.
        item { PermissionsSmsItem(theme, permissionsState, onRequestSms)(this) }
        item { PermissionsMicItem(permissionsState, onRequestAudio)(this) }
        item { PermissionsUsageItem(permissionsState, onRequestUsage)(this) }
        // The notification listener row is passed in as a ready content function and receives
        // neither permissionsState nor a request callback from this step.
        item(content = NotificationListenerPermissionItem.content)
        item { PermissionsCalendarItem(permissionsState, onRequestCalendar)(this) }
    }
}

// Draws one permission row with its icon, title and description, followed by
// either a granted badge or a grant button.
@Composable
fun PermissionCard(
    icon: String,
    title: String,
    description: String,
    isGranted: Boolean,
    grantLabel: String,
    grantedLabel: String,
    onGrant: () -> Unit
) {
    val c = VelvadorTheme.current.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(if (isGranted) c.surfaceVariant.copy(alpha = 0.4f) else c.surfaceVariant)
            .border(if (isGranted) 0.5.dp else 1.dp, if (isGranted) c.success.copy(alpha = 0.5f) else c.primary, RoundedCornerShape(6.dp))
            .padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text column takes all the width left over after the badge or button, keeping 8dp
        // clear in front of it.
        Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(icon, fontSize = 12.sp)
                Text(title, color = c.onSurface, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
            Text(description, color = c.onSurfaceMuted, fontSize = 9.sp, fontFamily = FontFamily.Monospace, lineHeight = 12.sp)
        }
        
        // A granted permission shows a badge in place of the button, so onGrant cannot be called
        // again from this card.
        if (isGranted) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(c.success.copy(alpha = 0.2f))
                    .border(0.5.dp, c.success, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 4.dp)
            ) {
                // The check mark is added here, so grantedLabel should not include one.
                Text("✓ $grantedLabel", color = c.success, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        } else {
            Button(
                onClick = onGrant,
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = c.primary),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            ) {
                Text(grantLabel, color = c.surface, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        }
    }
}

/**
 * Lists a header, one row per SuperKeyOption constant in declaration order, and a tips row. The
 * selection itself lives in the modal; this step only shows selected and reports taps through
 * onSelect.
 */
@Composable
fun SuperKeyStep(
    selected: SuperKeyOption,
    onSelect: (SuperKeyOption) -> Unit,
) {
    val current = VelvadorTheme.current

    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item { SuperKeyStepHeader(current) }

        val options = SuperKeyOption.values()
        // Rows are built by index; SuperKeyStepItem receives the whole options array and is then
        // invoked with the item scope and the index.
        items(options.size) { i -> SuperKeyStepItem(options, selected, current, onSelect)(this, i) }

        item { SuperKeyStepTips(current) }
    }
}

/**
 * Shows the provider choice, the connection fields, the fetched model chips and the usage stats.
 * It owns only the model fetch state; provider, endpoint, model, key and chat fields come from the
 * caller, which must write every change back.
 */
@Composable
fun AiConfigStep(
    provider: AiModelProvider,
    onProviderChange: (AiModelProvider) -> Unit,
    endpoint: String,
    onEndpointChange: (String) -> Unit,
    model: String,
    onModelChange: (String) -> Unit,
    apiKey: String,
    onApiKeyChange: (String) -> Unit,
    rocketChatUserId: String = "",
    onRocketChatUserIdChange: (String) -> Unit = {},
    rocketChatPrefix: String = "",
    onRocketChatPrefixChange: (String) -> Unit = {},
    usageStats: AiUsageStats = AiUsageStats(),
    onResetAiStats: () -> Unit = {},
    onListModels: suspend (AiModelProvider, String, String) -> Result<List<String>> = { _, _, _ -> Result.success(emptyList()) },
    onTextFieldFocusChange: (Boolean) -> Unit = {},
) {
    val current = VelvadorTheme.current
    val scope = rememberCoroutineScope()

    // These three holders are keyed on provider, so choosing another provider starts from an empty
    // list, no spinner and no error until the next fetch completes.
    val availableModels = remember(provider) { mutableStateOf<List<String>>(emptyList()) }
    val isFetchingModels = remember(provider) { mutableStateOf(false) }
    val modelFetchError = remember(provider) { mutableStateOf<String?>(null) }

    // Auto-fetch models when provider, URL or key changes (600ms debounce)
    LaunchedEffect(provider, endpoint, apiKey) {
        // Every change to provider, endpoint or API key cancels the running effect and starts the
        // wait again, so pasting or typing a 40-character key leads to one fetch about 600 ms
        // after the last change rather than 40 fetches. Because model is not a key, fetchModelsNow
        // receives the model value from the composition that last started this effect.
        delay(600)
        fetchModelsNow(apiKey, endpoint, provider, onListModels, availableModels, modelFetchError, isFetchingModels, model, onModelChange)
    }

    // aiConfigStepContent adds the rows; the list scope is passed to it as an ordinary argument
    // rather than as a receiver.
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        aiConfigStepContent(current, provider, onProviderChange, endpoint, onEndpointChange, onTextFieldFocusChange, model, onModelChange, apiKey, onApiKeyChange, rocketChatUserId, onRocketChatUserIdChange, rocketChatPrefix, onRocketChatPrefixChange, availableModels, isFetchingModels, scope, onListModels, modelFetchError, usageStats, onResetAiStats, this)
    }
}

/**
 * Fetch the available models for the setup-page AI provider, given the current
 * (possibly not-yet-saved) API key and endpoint -- skipped until the credential
 * looks plausibly complete. On success the model catalog fills the Model
 * dropdown and, if the currently-selected model is blank, or is the provider's
 * default model and not one of the available ones, snaps to the first
 * available model. On failure the list is cleared and the error is recorded.
 */
internal suspend fun fetchModelsNow(
  apiKey: String,
  endpoint: String,
  provider: org.velvador.launcher.model.AiModelProvider,
  fetchModels: suspend (org.velvador.launcher.model.AiModelProvider, String, String) -> Result<List<String>>,
  availableModels: androidx.compose.runtime.MutableState<List<String>>,
  modelFetchError: androidx.compose.runtime.MutableState<String?>,
  isFetchingModels: androidx.compose.runtime.MutableState<Boolean>,
  currentModel: String,
  onModelSelected: (String) -> Unit,
) {
  // Both inputs are trimmed before the checks and before the fetch, so a pasted key with a
  // trailing space is sent without that space.
  val trimmedApiKey = apiKey.trim()
  val trimmedEndpoint = endpoint.trim()
  // Because this when is an expression over the enum, the compiler requires a branch for every
  // AiModelProvider constant, so a new provider does not build until it is placed here. OFFLINE
  // and ROCKETCHAT never fetch. OLLAMA needs only an endpoint that starts with http in any letter
  // case, https included. OPENWEB also needs a key of at least 8 characters, and the remaining
  // providers need only that key.
  val credentialLooksComplete =
    when (provider) {
      org.velvador.launcher.model.AiModelProvider.OFFLINE,
      org.velvador.launcher.model.AiModelProvider.ROCKETCHAT -> false

      org.velvador.launcher.model.AiModelProvider.OLLAMA ->
        trimmedEndpoint.startsWith("http", ignoreCase = true)

      org.velvador.launcher.model.AiModelProvider.OPENWEB ->
        trimmedEndpoint.startsWith("http", ignoreCase = true) && trimmedApiKey.length >= 8

      org.velvador.launcher.model.AiModelProvider.GEMINI,
      org.velvador.launcher.model.AiModelProvider.CLAUDE,
      org.velvador.launcher.model.AiModelProvider.OPENAI -> trimmedApiKey.length >= 8
    }
  // An incomplete credential clears the list, the error and the spinner rather than keeping
  // results from an older key; for example, deleting a key down to 7 characters empties the model
  // chips.
  if (!credentialLooksComplete) {
    availableModels.value = emptyList()
    modelFetchError.value = null
    isFetchingModels.value = false
    return
  }
  // The spinner and the cleared error are set before the suspending fetch, and the spinner drops
  // as soon as it returns, on success and on failure alike.
  isFetchingModels.value = true
  modelFetchError.value = null
  val result = fetchModels(provider, trimmedEndpoint, trimmedApiKey)
  isFetchingModels.value = false
  result.onSuccess { models ->
    availableModels.value = models
    // Auto-pick rule, traced with models [a, b]: a blank current model picks a; a current model
    // equal to the provider default and absent from the list also picks a. A custom model x that
    // is not in the list is kept, and so is the default when the list contains it. An empty list
    // never changes the model.
    if (
      models.isNotEmpty() &&
        (currentModel.isBlank() ||
          (currentModel == provider.defaultModel && currentModel !in models))
    ) {
      onModelSelected(models.first())
    }
  }
  result.onFailure { error ->
    availableModels.value = emptyList()
    // A failure without a message still shows a fixed fallback text.
    modelFetchError.value = error.message ?: "Failed to fetch models"
  }
}

/**
 * Adds the AI step rows to the given lazy list: a header, one row per AiModelProvider constant in
 * declaration order, and then one item holding every field for the selected provider. The fetch
 * state and the coroutine scope pass through to that last item, which receives the same fetcher as
 * the auto-fetch effect.
 */
internal fun aiConfigStepContent(
  theme: VelvadorThemeDefinition,
  selectedProvider: org.velvador.launcher.model.AiModelProvider,
  onProviderChange: (org.velvador.launcher.model.AiModelProvider) -> Unit,
  customEndpoint: String,
  onEndpointChange: (String) -> Unit,
  onTextFieldFocusChange: (Boolean) -> Unit,
  customModel: String,
  onModelChange: (String) -> Unit,
  apiKey: String,
  onApiKeyChange: (String) -> Unit,
  rocketUserId: String,
  onRocketUserIdChange: (String) -> Unit,
  rocketPrefix: String,
  onRocketPrefixChange: (String) -> Unit,
  availableModels: MutableState<List<String>>,
  isFetchingModels: MutableState<Boolean>,
  fetchScope: CoroutineScope,
  fetchModels: suspend (org.velvador.launcher.model.AiModelProvider, String, String) -> Result<List<String>>,
  modelFetchError: MutableState<String?>,
  aiStats: AiUsageStats,
  onResetAiStats: () -> Unit,
  lazyListScope: LazyListScope,
) {
  lazyListScope.item {
    with(AiConfigHeaderItem(theme)) { invoke() }
  }
  val providers = org.velvador.launcher.model.AiModelProvider.values()
  lazyListScope.items(providers.size) { i ->
    AiConfigStepItem(i, providers, this, selectedProvider, theme, onProviderChange)
  }
  lazyListScope.item {
    AiConfigItemContent(
      provider = selectedProvider,
      endpoint = customEndpoint,
      onEndpointChange = onEndpointChange,
      onTextFieldFocusChange = onTextFieldFocusChange,
      model = customModel,
      onModelChange = onModelChange,
      apiKey = apiKey,
      onApiKeyChange = onApiKeyChange,
      rocketUserId = rocketUserId,
      onRocketUserIdChange = onRocketUserIdChange,
      rocketPrefix = rocketPrefix,
      onRocketPrefixChange = onRocketPrefixChange,
      theme = theme,
      availableModels = availableModels,
      isFetchingModels = isFetchingModels,
      coroutineScope = fetchScope,
      onListModels = fetchModels,
      modelFetchError = modelFetchError,
      aiUsageStats = aiStats,
      onResetAiStats = onResetAiStats,
    )(this)
  }
}

/** Setup step for pinned apps and the launcher's layout and style options. */
@Composable
fun AppsAndStyleStep(
  allApps: List<AppInfo>,
  selectedPinned: List<String>,
  onTogglePin: (String) -> Unit,
  autoRankByUsage: Boolean,
  onUsageSortChange: (Boolean) -> Unit,
  hideSystemStatusBar: Boolean = true,
  onHideSystemStatusBarChange: (Boolean) -> Unit = {},
  cameraNotchBridge: Boolean = true,
  onCameraNotchBridgeChange: (Boolean) -> Unit = {},
  cameraNotchLocation: CameraNotchLocation = CameraNotchLocation.AUTO,
  onCameraNotchLocationChange: (CameraNotchLocation) -> Unit = {},
  notchOffsetX: Int = 0,
  onNotchOffsetXChange: (Int) -> Unit = {},
  notchOffsetY: Int = 0,
  onNotchOffsetYChange: (Int) -> Unit = {},
  notchRadiusOffset: Int = 0,
  onNotchRadiusOffsetChange: (Int) -> Unit = {},
  notchNotificationAnimation: Boolean = true,
  onNotchNotificationAnimationChange: (Boolean) -> Unit = {},
  notchChargingAnimation: Boolean = true,
  onNotchChargingAnimationChange: (Boolean) -> Unit = {},
  notchThermalWarning: Boolean = true,
  onNotchThermalWarningChange: (Boolean) -> Unit = {},
  searchBarPlacement: SearchBarPlacement = SearchBarPlacement.AUTO,
  onSearchBarPlacementChange: (SearchBarPlacement) -> Unit = {},
  autoHideSearchBar: Boolean = true,
  onAutoHideSearchBarChange: (Boolean) -> Unit = {},
  carouselStyle: CarouselStyle = CarouselStyle.AUTO,
  onCarouselStyleChange: (CarouselStyle) -> Unit = {},
  rolodexScrollMode: RolodexScrollMode = RolodexScrollMode.FREE_2D,
  onRolodexScrollModeChange: (RolodexScrollMode) -> Unit = {},
  rolodexColumnCount: Int = 3,
  onRolodexColumnCountChange: (Int) -> Unit = {},
  activeWorkspace: Int = 1,
  workspaceExcludedPackages: Map<Int, Set<String>> = emptyMap(),
  onResetWorkspace: (Int?) -> Unit = {},
  onTestNotchAnimation: () -> Unit = {},
) {
  val theme = VelvadorTheme.current
  val config = LocalConfiguration.current
  // A hardware keyboard is assumed when the configuration reports QWERTY, the
  // key map has a Q key, or the device model name mentions "Titan".
  val hasPhysicalKeyboard =
    remember(config) {
      config.keyboard == android.content.res.Configuration.KEYBOARD_QWERTY ||
        android.view.KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_Q) ||
        Build.MODEL.contains("Titan", ignoreCase = true)
    }
  // A screen counts as tall from 600dp of height: a 640dp-high screen is tall and a 480dp one is
  // not. Together with the keyboard flag, this decides how AUTO choices are described in the
  // hints.
  val tallScreen = config.screenHeightDp >= 600
  // Title of the one choice row whose list is open, or null. Every SetupChoiceRow in this step
  // shares it, so opening one row closes the others. It is remembered here, so it resets when the
  // step leaves composition.
  val expandedSetting = remember { mutableStateOf<String?>(null) }
  // A workspace with no entry in workspaceExcludedPackages counts as 0 excluded apps.
  val activeWsExcludedCount = workspaceExcludedPackages[activeWorkspace]?.size ?: 0
  // Summed over all workspaces for the reset row.
  val totalExcludedCount = workspaceExcludedPackages.values.sumOf { it.size }

  LazyColumn(
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Every value and callback passes through unchanged; the row order and the AUTO resolution
    // live in appsAndStyleStepContent.
    appsAndStyleStepContent(
      cameraNotchBridge = cameraNotchBridge,
      allApps = allApps,
      theme = theme,
      onHideSystemStatusBarChange = onHideSystemStatusBarChange,
      hideSystemStatusBar = hideSystemStatusBar,
      onCameraNotchBridgeChange = onCameraNotchBridgeChange,
      cameraNotchLocation = cameraNotchLocation,
      onCameraNotchLocationChange = onCameraNotchLocationChange,
      notchOffsetX = notchOffsetX,
      onNotchOffsetXChange = onNotchOffsetXChange,
      notchOffsetY = notchOffsetY,
      onNotchOffsetYChange = onNotchOffsetYChange,
      notchRadiusOffset = notchRadiusOffset,
      onNotchRadiusOffsetChange = onNotchRadiusOffsetChange,
      onNotchNotificationAnimationChange = onNotchNotificationAnimationChange,
      notchNotificationAnimation = notchNotificationAnimation,
      onNotchChargingAnimationChange = onNotchChargingAnimationChange,
      notchChargingAnimation = notchChargingAnimation,
      onNotchThermalWarningChange = onNotchThermalWarningChange,
      notchThermalWarning = notchThermalWarning,
      onTestNotchAnimation = onTestNotchAnimation,
      onAutoHideSearchBarChange = onAutoHideSearchBarChange,
      autoHideSearchBar = autoHideSearchBar,
      searchBarPlacement = searchBarPlacement,
      onSearchBarPlacementChange = onSearchBarPlacementChange,
      carouselStyle = carouselStyle,
      hasPhysicalKeyboard = hasPhysicalKeyboard,
      tallScreen = tallScreen,
      onCarouselStyleChange = onCarouselStyleChange,
      rolodexScrollMode = rolodexScrollMode,
      onRolodexScrollModeChange = onRolodexScrollModeChange,
      rolodexColumnCount = rolodexColumnCount,
      onRolodexColumnCountChange = onRolodexColumnCountChange,
      onUsageSortChange = onUsageSortChange,
      autoRankByUsage = autoRankByUsage,
      totalExcludedCount = totalExcludedCount,
      onResetWorkspace = onResetWorkspace,
      activeWorkspace = activeWorkspace,
      expandedSetting = expandedSetting,
      activeWsExcludedCount = activeWsExcludedCount,
      selectedPinned = selectedPinned,
      onTogglePin = onTogglePin,
    )
  }
}

/**
 * Labelled single-line input. The field shows only `value`, so the caller must feed each
 * `onChange` result back in or typed text will not appear. `onFocusChange` defaults to a
 * no-op.
 */
@Composable
internal fun SetupTextField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit = {},
) {
    val theme = VelvadorTheme.current
    // Used to drop focus on Enter or Escape, which in turn reports false through onFocusChange.
    val focusManager = LocalFocusManager.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
    ) {
        Text(
            text = label,
            color = theme.colors.onSurfaceMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(theme.colors.surface)
                .border(0.5.dp, theme.colors.border, RoundedCornerShape(4.dp))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // BasicTextField draws no decoration, so the label and the bordered Box around it
            // provide the visible frame.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focusState -> onFocusChange(focusState.isFocused) }
                    // Enter, numpad Enter or Escape drops focus and hides the soft keyboard.
                    .onPreviewKeyEvent { ev ->
                        val key = ev.nativeKeyEvent.keyCode
                        // Only key-down is checked. Returning true stops the key at this field,
                        // and any other key returns false and reaches the text field as usual.
                        if (ev.type == KeyEventType.KeyDown &&
                            (key == KeyEvent.KEYCODE_ENTER ||
                                key == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                                key == KeyEvent.KEYCODE_ESCAPE)
                        ) {
                            // Clearing focus fires onFocusChanged with false, which for fields
                            // inside the modal turns arrow paging back on. The soft keyboard is
                            // hidden through the activity instance when one exists.
                            focusManager.clearFocus()
                            MainActivity.instance?.hideKeyboard()
                            true
                        } else {
                            false
                        }
                    },
                textStyle = TextStyle(
                    color = theme.colors.onSurface,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                ),
                singleLine = true,
                cursorBrush = SolidColor(theme.colors.primary),
            )
        }
    }
}

/**
 * Builds the clock widget step: location chips, an optional custom city field, a status line and
 * toggles, then the sub-widget list followed by the extra row for the chosen sub-widget. All
 * values come from the modal, and each row reports its changes through the matching callback.
 */
@Composable
fun WidgetAndWeatherStep(weatherCity: String, onWeatherCityChange: (String) -> Unit, useFahrenheit: Boolean, onUseFahrenheitChange: (Boolean) -> Unit, showWeather: Boolean, onShowWeatherChange: (Boolean) -> Unit, clockSubWidget: ClockSubWidget, onClockSubWidgetChange: (ClockSubWidget) -> Unit, surfSpotOverride: String, onSurfSpotOverrideChange: (String) -> Unit, selectedNewsFeedUrl: String, selectedNewsFeedName: String, onSelectNewsFeed: (String, String) -> Unit, weatherInfo: WeatherInfo, calendarPermissionGranted: Boolean, onRequestCalendarPermission: () -> Unit, onFieldFocusChange: (Boolean) -> Unit = {}) {
    val theme = VelvadorTheme.current
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { WidgetAndWeatherStepContent(theme)(this) }
        item { WeatherLocationChips(weatherCity, theme, onWeatherCityChange, weatherInfo) }
        // A blank city means automatic location, so the text field exists only in custom mode.
        // Erasing every character in the field therefore switches back to automatic and removes
        // the field itself.
        if (!weatherCity.isBlank()) {
            item { CustomCityField(weatherCity, onWeatherCityChange, onFieldFocusChange) }
        }
        item { WeatherStatusLine(theme, weatherInfo, weatherCity, useFahrenheit) }
        item { WeatherToggleRows(theme, onShowWeatherChange, showWeather, useFahrenheit, onUseFahrenheitChange) }
        item { DividerItem(theme)(this) }
        item { ClockSubWidgetHeaderItem(theme)(this) }
        val widgets = ClockSubWidget.values()
        // One row per ClockSubWidget constant in declaration order, using the items overload that
        // takes the array directly.
        items(widgets) { widget -> WidgetAndWeatherStepWidgetItem(widget, clockSubWidget, theme, onClockSubWidgetChange) }
        // Extra settings only for the selected clock sub-widget
        when (clockSubWidget) {
            // NONE adds nothing; each other choice adds exactly one row after the list.
            ClockSubWidget.NONE -> {}
            ClockSubWidget.SURF -> {
                item { SurfSpotOverrideItem(surfSpotOverride, onSurfSpotOverrideChange, onFieldFocusChange)(this) }
            }
            ClockSubWidget.NEWS -> {
                item { NewsFeedItemContent(theme, selectedNewsFeedName, selectedNewsFeedUrl, onSelectNewsFeed)(this) }
            }
            // The calendar row receives the grant state and a request action. The state updates
            // only when the modal passes a new permissionsState.
            ClockSubWidget.CALENDAR -> {
                item { with(CalendarPermissionItemContent(calendarPermissionGranted, theme, onRequestCalendarPermission)) { invoke() } }
            }
            ClockSubWidget.ALARM -> {
                item { with(AlarmClockNoteItemContent(theme)) { invoke() } }
            }
        }
    }
}

/**
 * Reads the app's version once per context and shows version details, developer info and a bug
 * report form. The subject, details and send status are remembered inside this step, so switching
 * to another tab discards a half-written report.
 */
@Composable
fun AboutStep(hasHardwareKeyboard: Boolean, onFieldFocusChange: (Boolean) -> Unit = {}) {
    val theme = VelvadorTheme.current
    val context = LocalContext.current
    val version = remember(context) {
        try {
            // From API 33 the overload taking PackageInfoFlags is used, and older levels use the
            // int-flag overload. Any exception, such as a package that cannot be found, yields
            // null.
            if (Build.VERSION.SDK_INT >= 33) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L))
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
        } catch (e: Exception) {
            null
        }
    }
    // Built-in values are shown when the package info can't be read
    val versionName = version?.versionName ?: "1.5.6"
    // longVersionCode exists from API 28; on older levels the int versionCode is widened to Long,
    // so both paths give the same type.
    val versionCode = version?.let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong() } ?: 180L
    val bugSubject = remember { mutableStateOf("") }
    val bugDetails = remember { mutableStateOf("") }
    val sendStatus = remember { mutableStateOf<String?>(null) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { with(AboutStepItem(theme, versionName, versionCode, context)) { invoke() } }
        item { with(AboutStepDeveloperContent(theme, context)) { invoke() } }
        // The form row receives the version values and the keyboard flag along with the mutable
        // text and status holders it edits.
        item { with(AboutStepItemContent(theme, onFieldFocusChange, bugSubject, bugDetails, context, versionName, versionCode, hasHardwareKeyboard, sendStatus)) { invoke() } }
    }
}

// ── Step rows that no item file holds ─────────────────────────────────────────

/** Content of a lazy list item, called with the item's scope. */
internal typealias LazyItemFn = @Composable (LazyItemScope) -> Unit

/** Lists the setup step's apps and layout options; the rows that exist as item files are used. */
internal fun LazyListScope.appsAndStyleStepContent(
    cameraNotchBridge: Boolean,
    allApps: List<AppInfo>,
    theme: VelvadorThemeDefinition,
    onHideSystemStatusBarChange: (Boolean) -> Unit,
    hideSystemStatusBar: Boolean,
    onCameraNotchBridgeChange: (Boolean) -> Unit,
    cameraNotchLocation: CameraNotchLocation,
    onCameraNotchLocationChange: (CameraNotchLocation) -> Unit,
    notchOffsetX: Int,
    onNotchOffsetXChange: (Int) -> Unit,
    notchOffsetY: Int,
    onNotchOffsetYChange: (Int) -> Unit,
    notchRadiusOffset: Int,
    onNotchRadiusOffsetChange: (Int) -> Unit,
    onNotchNotificationAnimationChange: (Boolean) -> Unit,
    notchNotificationAnimation: Boolean,
    onNotchChargingAnimationChange: (Boolean) -> Unit,
    notchChargingAnimation: Boolean,
    onNotchThermalWarningChange: (Boolean) -> Unit,
    notchThermalWarning: Boolean,
    onTestNotchAnimation: () -> Unit,
    onAutoHideSearchBarChange: (Boolean) -> Unit,
    autoHideSearchBar: Boolean,
    searchBarPlacement: SearchBarPlacement,
    onSearchBarPlacementChange: (SearchBarPlacement) -> Unit,
    carouselStyle: CarouselStyle,
    hasPhysicalKeyboard: Boolean,
    tallScreen: Boolean,
    onCarouselStyleChange: (CarouselStyle) -> Unit,
    rolodexScrollMode: RolodexScrollMode,
    onRolodexScrollModeChange: (RolodexScrollMode) -> Unit,
    rolodexColumnCount: Int,
    onRolodexColumnCountChange: (Int) -> Unit,
    onUsageSortChange: (Boolean) -> Unit,
    autoRankByUsage: Boolean,
    totalExcludedCount: Int,
    onResetWorkspace: (Int?) -> Unit,
    activeWorkspace: Int,
    expandedSetting: MutableState<String?>,
    activeWsExcludedCount: Int,
    selectedPinned: List<String>,
    onTogglePin: (String) -> Unit,
) {
    // AUTO resolves as the screen does: top search bar and 3D carousel without a keyboard on a tall screen.
    val autoTop = !hasPhysicalKeyboard && tallScreen
    // Row order: pinned-app header and one row per app, divider, usage sort, status bar, notch
    // bridge, the notch group, then search bar, auto-hide, carousel, rolodex mode, rolodex columns
    // and the workspace reset.
    item { AppsAndStyleSelectHeader(theme) }
    // Each app row is built by index over allApps. A tap forwards the row's package name, which
    // the modal then toggles in selectedPinned.
    items(allApps.size) { i -> AppsAndStyleStepItemsContent(allApps, selectedPinned, theme) { onTogglePin(it.packageName) }(this, i) }
    item { DividerItem(theme)(this) }
    item { with(UsageSortItem(theme, onUsageSortChange, autoRankByUsage)) { invoke() } }
    item { HideStatusBarItem(this, hideSystemStatusBar, theme, onHideSystemStatusBarChange) }
    item { with(CameraNotchBridgeItem(theme, onCameraNotchBridgeChange, cameraNotchBridge)) { Content() } }
    // Location, offsets, animations and the test button are listed only while the bridge is on.
    // Turning it off hides them but keeps their values, which are still saved.
    if (cameraNotchBridge) {
        item { SetupChoiceRow(theme, "Camera Notch Location", CameraNotchLocation.values(), cameraNotchLocation, { it.label }, { it.shortDesc }, expandedSetting, onCameraNotchLocationChange) }
        // Offsets have no range here: each tap adds or subtracts 1, and values below zero are
        // allowed.
        item { SetupStepperRow(theme, "Notch Offset X (dp)", notchOffsetX, onNotchOffsetXChange) }
        item { SetupStepperRow(theme, "Notch Offset Y (dp)", notchOffsetY, onNotchOffsetYChange) }
        item { SetupStepperRow(theme, "Notch Radius Offset (dp)", notchRadiusOffset, onNotchRadiusOffsetChange) }
        item { SetupToggleRow(theme, "Notification Pulse", "Animate the notch ring on new notifications.", notchNotificationAnimation, onNotchNotificationAnimationChange) }
        item { SetupToggleRow(theme, "Charging Animation", "Animate the notch ring while charging.", notchChargingAnimation, onNotchChargingAnimationChange) }
        item { SetupToggleRow(theme, "Thermal Warning", "Tint the notch ring when the device runs hot.", notchThermalWarning, onNotchThermalWarningChange) }
        item { SetupActionRow(theme, "\u25B6 TEST NOTCH ANIMATION", onTestNotchAnimation) }
    }
    // For AUTO, the hint adds how it resolves on this device: with no physical keyboard and a
    // screen at least 600dp tall it reads "here: Top", otherwise "here: Bottom". Other placements
    // show their plain hint.
    item { SetupChoiceRow(theme, "Search Bar Placement", SearchBarPlacement.values(), searchBarPlacement, { it.label }, { if (it == SearchBarPlacement.AUTO) "${it.shortDesc} (here: ${if (autoTop) "Top" else "Bottom"})" else it.shortDesc }, expandedSetting, onSearchBarPlacementChange) }
    item { SetupToggleRow(theme, "Auto-Hide Search Bar", "Show the bottom search bar only while typing.", autoHideSearchBar, onAutoHideSearchBarChange) }
    // Same rule for the carousel: the conditions that give a top search bar give 3D Rolodex, and
    // all others give Horizontal.
    item { SetupChoiceRow(theme, "App Carousel Style", CarouselStyle.values(), carouselStyle, { it.label }, { if (it == CarouselStyle.AUTO) "${it.shortDesc} (here: ${if (autoTop) "3D Rolodex" else "Horizontal"})" else it.shortDesc }, expandedSetting, onCarouselStyleChange) }
    item { SetupChoiceRow(theme, "Rolodex Scroll Mode", RolodexScrollMode.values(), rolodexScrollMode, { it.label }, { it.shortDesc }, expandedSetting, onRolodexScrollModeChange) }
    // Clamped before the value reaches the modal: at 5 the + chip sends 6, which becomes 5, so the
    // count stays put; at 3 the - chip likewise stays at 3.
    item { SetupStepperRow(theme, "Rolodex Columns (3-5)", rolodexColumnCount) { onRolodexColumnCountChange(it.coerceIn(3, 5)) } }
    item {
        // The reset row's feedback text is remembered per item, so it is lost once the row scrolls
        // out of the lazy list and is disposed.
        val resetFeedback = remember { mutableStateOf<String?>(null) }
        AppsAndStyleResetItem(theme, totalExcludedCount, onResetWorkspace, activeWorkspace, resetFeedback, activeWsExcludedCount)
    }
}

/**
 * Label for resetting the active workspace, for example RESET WS 2 (4) when workspace 2 has four
 * excluded apps.
 */
@Composable
internal fun ResetPresetsButtonLabel(activeWorkspace: Int, activeWsExcludedCount: Int, theme: VelvadorThemeDefinition) {
    Text("RESET WS $activeWorkspace ($activeWsExcludedCount)", color = theme.colors.onSurface, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
}

/**
 * Label for the reset that covers every workspace; unlike the single-workspace label, it shows no
 * count.
 */
@Composable
internal fun ResetAllPresetsButtonLabel(theme: VelvadorThemeDefinition) {
    Text("RESET ALL", color = theme.colors.onSurface, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
}

/** Chip for one fetched model; the chosen model is highlighted and a tap selects it. */
@Composable
internal fun AiModelItemContent(fetchedModel: String, model: String, theme: VelvadorThemeDefinition, onModelChange: (String) -> Unit) {
    // Exact string match, so a model name that differs from the current one only in case or
    // spacing is not highlighted.
    val isSelected = fetchedModel == model
    Text(
        text = fetchedModel,
        color = if (isSelected) theme.colors.surface else theme.colors.onSurface,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(if (isSelected) theme.colors.primary else theme.colors.surface)
            .border(0.5.dp, theme.colors.primary, RoundedCornerShape(4.dp))
            .clickable(onClick = SelectModelAction(onModelChange, fetchedModel))
            .padding(horizontal = 6.dp, vertical = 3.dp)
    )
}

/** Automatic location, or a custom city (seeded with the detected place) edited in the next row. */
@Composable
internal fun WeatherLocationChips(weatherCity: String, theme: VelvadorThemeDefinition, onWeatherCityChange: (String) -> Unit, weatherInfo: WeatherInfo) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // AUTO is active while the city is blank, and tapping it clears the city.
        SetupChip(theme, "AUTO (GPS/IP)", weatherCity.isBlank()) { onWeatherCityChange("") }
        SetupChip(theme, "CUSTOM CITY", weatherCity.isNotBlank()) {
            // Tapping CUSTOM while already in custom mode changes nothing. Otherwise the city is
            // seeded with the detected location name, or Sydney when that name is blank, because
            // an empty city would mean AUTO again.
            if (weatherCity.isBlank()) onWeatherCityChange(weatherInfo.locationName.ifBlank { "Sydney" })
        }
    }
}

@Composable
internal fun CustomCityField(weatherCity: String, onWeatherCityChange: (String) -> Unit, onFieldFocusChange: (Boolean) -> Unit) {
    // Its focus changes go to the modal's flag, so arrow keys edit the city text instead of
    // paging.
    SetupTextField("Custom City:", weatherCity, onWeatherCityChange, onFieldFocusChange)
}

/** What the weather service reports now, in the chosen unit. */
@Composable
internal fun WeatherStatusLine(theme: VelvadorThemeDefinition, weatherInfo: WeatherInfo, weatherCity: String, useFahrenheit: Boolean) {
    // The checks run in order, so loading wins over an earlier error and an error wins over
    // never-fetched. A lastUpdatedMillis of 0 counts as nothing fetched yet, and only a finished
    // fetch shows the summary in the chosen unit.
    val text = when {
        weatherInfo.isLoading -> "\u2836 Fetching weather for ${weatherCity.ifBlank { "your location" }}..."
        weatherInfo.error != null -> "\u2871 ${weatherInfo.error}"
        weatherInfo.lastUpdatedMillis == 0L -> "\u2836 No weather fetched yet"
        else -> "\u2836 ${weatherInfo.formatSummary(useFahrenheit)}"
    }
    // The colour depends only on error: while loading with an earlier error still set, the loading
    // text is drawn in the error colour.
    Text(text, color = if (weatherInfo.error != null) theme.colors.error else theme.colors.secondary, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
}

@Composable
internal fun WeatherToggleRows(theme: VelvadorThemeDefinition, onShowWeatherChange: (Boolean) -> Unit, showWeather: Boolean, useFahrenheit: Boolean, onUseFahrenheitChange: (Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SetupToggleRow(theme, "Show Weather", "Weather line under the clock widget.", showWeather, onShowWeatherChange)
        SetupToggleRow(theme, "Use Fahrenheit (\u00B0F)", "Off shows Celsius (\u00B0C).", useFahrenheit, onUseFahrenheitChange)
    }
}

/** One clock sub-widget choice; the selected one is highlighted. */
@Composable
internal fun WidgetAndWeatherStepWidgetItem(widget: ClockSubWidget, clockSubWidget: ClockSubWidget, theme: VelvadorThemeDefinition, onClockSubWidgetChange: (ClockSubWidget) -> Unit) {
    val isSelected = widget == clockSubWidget
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(if (isSelected) theme.colors.selection else theme.colors.surfaceVariant)
            .border(if (isSelected) 1.5.dp else 0.5.dp, if (isSelected) theme.colors.primary else theme.colors.border, RoundedCornerShape(4.dp))
            .clickable(onClick = ClockSubWidgetSelectAction(onClockSubWidgetChange, widget))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("[${widget.badge}] ${widget.label}", color = if (isSelected) theme.colors.primary else theme.colors.onSurface, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text(widget.shortDesc, color = theme.colors.onSurfaceMuted, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
        }
        // The radio button gets its own click action, built from the same callback and widget as
        // the row's action.
        RadioButton(selected = isSelected, onClick = ClockSubWidgetRowSelectAction(onClockSubWidgetChange, widget), colors = RadioButtonDefaults.colors(selectedColor = theme.colors.primary))
    }
}

/**
 * Title and hint beside a checkbox. A tap on the row sends the inverse of checked, and the
 * checkbox sends its own new value. The shown state comes only from checked, so the caller must
 * store the result.
 */
@Composable
private fun SetupToggleRow(theme: VelvadorThemeDefinition, title: String, hint: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)).background(theme.colors.surfaceVariant).clickable { onChange(!checked) }.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = theme.colors.onSurface, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text(hint, color = theme.colors.onSurfaceMuted, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
        }
        Checkbox(checked = checked, onCheckedChange = onChange, colors = CheckboxDefaults.colors(checkedColor = theme.colors.primary))
    }
}

/** A setting with one value of [options]; its title opens the list (one list open at a time). */
@Composable
private fun <T> SetupChoiceRow(theme: VelvadorThemeDefinition, title: String, options: Array<T>, selected: T, label: (T) -> String, hint: (T) -> String, expandedSetting: MutableState<String?>, onSelect: (T) -> Unit) {
    // Rows are matched by title, so two rows sharing expandedSetting with the same title would
    // open together.
    val expanded = expandedSetting.value == title
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)).background(theme.colors.surfaceVariant).padding(8.dp)) {
        // Tapping the header of the open row closes it; tapping another row's header opens that
        // row, which closes this one.
        Row(modifier = Modifier.fillMaxWidth().clickable { expandedSetting.value = if (expanded) null else title }, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(title, color = theme.colors.onSurface, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text("${label(selected)} ${if (expanded) "\u25B2" else "\u25BC"}", color = theme.colors.primary, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
        // Options are drawn in array order, with a filled dot for the selected one. Choosing any
        // option, the current one included, calls onSelect and closes the list.
        if (expanded) options.forEach { option ->
            Text(
                text = "${if (option == selected) "\u25CF" else "\u25CB"} ${label(option)} - ${hint(option)}",
                color = if (option == selected) theme.colors.primary else theme.colors.onSurfaceMuted,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.fillMaxWidth().clickable { onSelect(option); expandedSetting.value = null }.padding(vertical = 4.dp)
            )
        }
    }
}

/**
 * Minus and plus report the value minus one or plus one and never clamp; callers that need a range
 * clamp inside onChange, as the rolodex column row does.
 */
@Composable
private fun SetupStepperRow(theme: VelvadorThemeDefinition, title: String, value: Int, onChange: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)).background(theme.colors.surfaceVariant).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = theme.colors.onSurface, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
        SetupChip(theme, "-", false) { onChange(value - 1) }
        Text("$value", color = theme.colors.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        SetupChip(theme, "+", false) { onChange(value + 1) }
    }
}

/**
 * A full-width button in the primary colour that runs onClick on every press.
 */
@Composable
private fun SetupActionRow(theme: VelvadorThemeDefinition, title: String, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(4.dp), colors = ButtonDefaults.buttonColors(containerColor = theme.colors.primary)) {
        Text(title, color = theme.colors.surface, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Text chip whose fill and text colours swap when it is selected; the border stays in the primary
 * colour either way.
 */
@Composable
private fun SetupChip(theme: VelvadorThemeDefinition, text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        color = if (selected) theme.colors.surface else theme.colors.primary,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(if (selected) theme.colors.primary else theme.colors.surface)
            .border(0.5.dp, theme.colors.primary, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}
