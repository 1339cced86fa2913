/*
 * Keeps a first-run setup flow's editable settings as Compose state, each value seeded from
 * currentSettings, and folds them back into a single UserSettings. Most fields use remember keyed
 * on their own source field, so a changed value in currentSettings resets only that field's local
 * edit. buildCurrentSnapshot copies currentSettings with every local value, and the camera-notch
 * and notch values can be overridden by argument. finishSetup marks that snapshot completed,
 * passes it to onComplete and then calls dismiss.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.velvador.launcher.model.CameraNotchLocation
import org.velvador.launcher.model.ClockSubWidget
import org.velvador.launcher.model.UserSettings

@Composable
fun FirstRunSetupModal(
    currentSettings: UserSettings,
    onPreviewOverrides: (UserSettings) -> Unit,
    onComplete: (UserSettings) -> Unit,
    dismiss: () -> Unit
) {
    // State for pinned apps
    val selectedPinned = remember { mutableStateListOf<String>().also { it.addAll(currentSettings.pinnedPackages) } }

    // Unkeyed remember, so the step index starts at 0 and is not reset when currentSettings
    // changes.
    var currentStep by remember { mutableIntStateOf(0) }

    // Keyed on the incoming map, so if currentSettings brings a different exclusion map, the local
    // map restarts from it and any local removals are lost.
    var workspaceExcludedMap by remember(
        currentSettings.velvadorWorkspaceExcludedShellBundles
    ) {
        mutableStateOf(currentSettings.velvadorWorkspaceExcludedShellBundles)
    }

    // Wraps a workspace-change callback. The returned lambda forwards the workspace first and only
    // then drops exclusions. For example, with exclusions for workspaces 1 and 2, passing 1 leaves
    // only workspace 2's entry.
    fun resetWorkspaceExclusion(onWorkspaceChanged: (Int?) -> Unit): (Int?) -> Unit = { workspace ->
        onWorkspaceChanged(workspace)
        // A given workspace loses only its own exclusions; null clears all of them.
        workspaceExcludedMap = if (workspace != null) workspaceExcludedMap - workspace else emptyMap()
    }

    // Each of these fields follows the same pattern: local state is seeded from its matching
    // UserSettings field and re-seeded whenever that field's value changes.
    var selectedSuperKey by remember(currentSettings.superKey) { mutableStateOf(currentSettings.superKey) }

    var selectedAiProvider by remember(currentSettings.aiModelProvider) { mutableStateOf(currentSettings.aiModelProvider) }

    var aiEndpoint by remember(currentSettings.aiModelEndpoint) { mutableStateOf(currentSettings.aiModelEndpoint) }

    var aiModel by remember(currentSettings.aiModelName) { mutableStateOf(currentSettings.aiModelName) }

    var aiApiKey by remember(currentSettings.aiModelApiKey) { mutableStateOf(currentSettings.aiModelApiKey) }

    var rocketChatUserId by remember(currentSettings.rocketChatUserId) { mutableStateOf(currentSettings.rocketChatUserId) }

    var rocketChatPrefix by remember(currentSettings.rocketChatPrefix) { mutableStateOf(currentSettings.rocketChatPrefix) }

    var useUsageSort by remember(currentSettings.useUsageSort) { mutableStateOf(currentSettings.useUsageSort) }

    var hideSystemStatusBar by remember(currentSettings.hideSystemStatusBar) { mutableStateOf(currentSettings.hideSystemStatusBar) }

    var cameraNotchBridge by remember(currentSettings.cameraNotchBridge) { mutableStateOf(currentSettings.cameraNotchBridge) }

    var cameraNotchLocation by remember(currentSettings.cameraNotchLocation) { mutableStateOf(currentSettings.cameraNotchLocation) }

    var cameraNotchOffsetX by remember(currentSettings.cameraNotchOffsetX) { mutableStateOf(currentSettings.cameraNotchOffsetX) }

    var cameraNotchOffsetY by remember(currentSettings.cameraNotchOffsetY) { mutableStateOf(currentSettings.cameraNotchOffsetY) }

    var cameraNotchRadiusOffset by remember(currentSettings.cameraNotchRadiusOffset) { mutableStateOf(currentSettings.cameraNotchRadiusOffset) }

    var notchNotificationAnimation by remember(currentSettings.notchNotificationAnimation) { mutableStateOf(currentSettings.notchNotificationAnimation) }

    var notchChargingAnimation by remember(currentSettings.notchChargingAnimation) { mutableStateOf(currentSettings.notchChargingAnimation) }

    var notchThermalWarning by remember(currentSettings.notchThermalWarning) { mutableStateOf(currentSettings.notchThermalWarning) }

    var searchBarPlacement by remember(currentSettings.searchBarPlacement) { mutableStateOf(currentSettings.searchBarPlacement) }

    var autoHideSearchBar by remember(currentSettings.autoHideSearchBar) { mutableStateOf(currentSettings.autoHideSearchBar) }

    var carouselStyle by remember(currentSettings.carouselStyle) { mutableStateOf(currentSettings.carouselStyle) }

    var rolodexScrollMode by remember(currentSettings.rolodexScrollMode) { mutableStateOf(currentSettings.rolodexScrollMode) }

    // Uses mutableIntStateOf because rolodexColumns is an Int, which avoids boxing the value.
    var rolodexColumns by remember(currentSettings.rolodexColumns) { mutableIntStateOf(currentSettings.rolodexColumns) }

    var weatherCity by remember(currentSettings.weatherCity) { mutableStateOf(currentSettings.weatherCity) }

    var useFahrenheit by remember(currentSettings.weatherUseFahrenheit) { mutableStateOf(currentSettings.weatherUseFahrenheit) }

    var showWeather by remember(currentSettings.showWeather) { mutableStateOf(currentSettings.showWeather) }

    var clockSubWidget by remember(currentSettings.clockSubWidget) { mutableStateOf(currentSettings.clockSubWidget) }

    var surfSpotOverride by remember(currentSettings.surfSpotOverride) { mutableStateOf(currentSettings.surfSpotOverride) }

    var selectedNewsFeedUrl by remember(currentSettings.newsFeedUrl) { mutableStateOf(currentSettings.newsFeedUrl) }

    var selectedNewsFeedName by remember(currentSettings.newsFeedName) { mutableStateOf(currentSettings.newsFeedName) }

    // Unkeyed and starts false, so it keeps its value across changes to currentSettings.
    var showExitConfirm by remember { mutableStateOf(false) }

    // Default arguments read the current state values at call time. A caller can override any
    // camera-notch or notch value to build a snapshot with that value before the state itself has
    // been updated.
    fun buildCurrentSnapshot(
        cameraNotchBridgeOn: Boolean = cameraNotchBridge,
        cameraNotchLocationValue: CameraNotchLocation = cameraNotchLocation,
        cameraNotchOffsetXValue: Int = cameraNotchOffsetX,
        cameraNotchOffsetYValue: Int = cameraNotchOffsetY,
        cameraNotchRadiusOffsetValue: Int = cameraNotchRadiusOffset,
        notchNotificationAnimationOn: Boolean = notchNotificationAnimation,
        notchChargingAnimationOn: Boolean = notchChargingAnimation,
        notchThermalWarningOn: Boolean = notchThermalWarning
    ): UserSettings {
        // copy keeps every field not listed here from currentSettings, so setupCompleted is left
        // unchanged in this snapshot. showSurf is derived rather than edited, and it is true only
        // when clockSubWidget is SURF. weatherCity and surfSpotOverride are trimmed, so "  Lisbon
        // " becomes "Lisbon". Converting pinnedPackages with toSet drops duplicates.
        return currentSettings.copy(
            superKey = selectedSuperKey,
            aiModelProvider = selectedAiProvider,
            aiModelEndpoint = aiEndpoint,
            aiModelName = aiModel,
            aiModelApiKey = aiApiKey,
            rocketChatUserId = rocketChatUserId,
            rocketChatPrefix = rocketChatPrefix,
            pinnedPackages = selectedPinned.toSet(),
            useUsageSort = useUsageSort,
            weatherCity = weatherCity.trim(),
            weatherUseFahrenheit = useFahrenheit,
            showWeather = showWeather,
            showSurf = clockSubWidget == ClockSubWidget.SURF,
            surfSpotOverride = surfSpotOverride.trim(),
            clockSubWidget = clockSubWidget,
            newsFeedUrl = selectedNewsFeedUrl,
            newsFeedName = selectedNewsFeedName,
            velvadorWorkspaceExcludedShellBundles = workspaceExcludedMap,
            hideSystemStatusBar = hideSystemStatusBar,
            cameraNotchBridge = cameraNotchBridgeOn,
            cameraNotchLocation = cameraNotchLocationValue,
            cameraNotchOffsetX = cameraNotchOffsetXValue,
            cameraNotchOffsetY = cameraNotchOffsetYValue,
            cameraNotchRadiusOffset = cameraNotchRadiusOffsetValue,
            notchNotificationAnimation = notchNotificationAnimationOn,
            notchChargingAnimation = notchChargingAnimationOn,
            notchThermalWarning = notchThermalWarningOn,
            searchBarPlacement = searchBarPlacement,
            autoHideSearchBar = autoHideSearchBar,
            carouselStyle = carouselStyle,
            rolodexScrollMode = rolodexScrollMode,
            rolodexColumns = rolodexColumns
        )
    }

    fun finishSetup() {
        try {
            // This is the only place where setupCompleted is set to true. The snapshot built here
            // reflects every local value at the moment of the call.
            val completedSettings = buildCurrentSnapshot().copy(
                setupCompleted = true
            )
            // If building the snapshot throws, this call is skipped and onComplete never receives
            // settings.
            onComplete(completedSettings)
        } catch (e: Exception) {
            // Completion errors are ignored; the modal is dismissed regardless.
        }
        // Because this call sits outside the try, dismiss runs whether or not building the
        // snapshot or onComplete threw an Exception. A Throwable that is not an Exception still
        // propagates and skips this call.
        dismiss()
    }

}
