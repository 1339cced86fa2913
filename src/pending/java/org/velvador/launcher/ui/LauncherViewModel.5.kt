package org.velvador.launcher.ui

import android.app.Application
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.UserSettings
import org.velvador.launcher.service.AppDiscoveryService

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

	private val _uiState = MutableStateFlow(LauncherUiState())

	private val appDiscoveryService = AppDiscoveryService(application)

	fun refreshApps() {
		viewModelScope.launch {
			try {
				// Captured before the first-boot steps change anything, so the comparison further
				// down can tell whether shortcuts changed during this refresh.
				val oldSettings = _uiState.value.userSettings
				val currentPrimary = _uiState.value.currentTheme.colors.primary.toArgb()
				val discoveredApps = appDiscoveryService.loadInstalledApps(
					oldSettings.customAppShortcuts,
					oldSettings.selectedIconPack,
					currentPrimary
				)
				
				// --- First-boot setup: Default pinned apps (Dock) ---
				if (!settingsRepository.hasInitializedPinnedPackages()) {
					val matchingForDock = discoveredApps.filter { app ->
						val label = app.label.lowercase()
						app.workspace == 1 ||
								label.contains("phone") || label.contains("dialer") ||
								label.contains("browser") || label.contains("chrome") ||
								label.contains("firefox") || label.contains("camera") ||
								label.contains("message") || label.contains("signal") ||
								label.contains("chat")
					}
					// The dock is capped at six apps, chosen in discovery order. An empty
					// selection is not stored.
					val defaultPinned = matchingForDock.take(6).map { it.packageName }.toSet()
					if (defaultPinned.isNotEmpty()) {
						settingsRepository.initializeDefaultPinnedPackages(defaultPinned)
					}
				}
				
				// --- First-boot setup: Default app shortcuts ---
				if (!settingsRepository.hasInitializedShortcuts()) {
					val candidateShortcuts = mutableMapOf<String, String>()
					val assignedLetters = mutableSetOf<String>()
					
					// Each letter goes to at most one app, and each app gets at most one letter.
					// Only the first matching app is tried; if it already holds a letter, this
					// letter stays unassigned.
					fun assignLetterToMatch(letter: String, predicate: (AppInfo) -> Boolean) {
						if (letter in assignedLetters) return
						val matchedApp = discoveredApps.firstOrNull(predicate)
						if (matchedApp != null && !candidateShortcuts.containsKey(matchedApp.packageName)) {
							candidateShortcuts[matchedApp.packageName] = letter
							assignedLetters.add(letter)
						}
					}
					
					// The call order sets priority: an app matching both the "B" and "M" rules
					// gets "B".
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
					
					if (candidateShortcuts.isNotEmpty()) {
						settingsRepository.initializeDefaultShortcuts(candidateShortcuts)
					}
				}
				
				// --- Assign "K" to a notes app when no app holds that shortcut yet ---
				var currentSettings = settingsRepository.loadSettings()
				// This runs on every refresh, not only on first boot. The check ignores case, so
				// an existing "k" also counts as taken.
				if (currentSettings.customAppShortcuts.entries.none { it.value.equals("K", ignoreCase = true) }) {
					val matchedApp = discoveredApps.firstOrNull { app ->
						val label = app.label.lowercase()
						val pkg = app.packageName.lowercase()
						(pkg.contains("keep") || label.contains("keep") || pkg.contains("note") || label.contains("note")) &&
								!currentSettings.customAppShortcuts.containsKey(app.packageName)
					}
					if (matchedApp != null) {
						settingsRepository.assignShortcut(matchedApp.packageName, "K")
						// Reloaded so the comparison and cleanup below see the new "K" entry.
						currentSettings = settingsRepository.loadSettings()
					}
				}
				
				// Refresh the app list with the updated user shortcuts
				var appsToPropagate = discoveredApps
				// Apps are rediscovered only when shortcuts differ, since shortcut data was passed
				// into discovery. Pin changes need no reload because pin state is set on the
				// copies below.
				if (currentSettings.customAppShortcuts != oldSettings.customAppShortcuts) {
					appsToPropagate = appDiscoveryService.loadInstalledApps(
						currentSettings.customAppShortcuts,
						currentSettings.selectedIconPack,
						currentPrimary
					)
				}
				
				// Housekeeping: clean up missing packages
				val installedPackages = appsToPropagate.map { it.packageName }.toSet()
				// Drops pins and shortcuts for packages that are no longer installed. Settings are
				// saved only when something was actually dropped.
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
				
				val appsWithPinMeta = appsToPropagate.map { app ->
					app.copy(isPinned = currentSettings.pinnedPackages.contains(app.packageName))
				}
				
				// Populate Dock apps (Pinned list, top 6 by usage, or workspace 1 apps)
				var dockApps = if (currentSettings.pinnedPackages.isNotEmpty()) {
					// Pinned apps keep discovery order unless usage sorting is on, and unlike the
					// other branches this list is not capped at six.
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
					val launcherApps = appsWithPinMeta.filter { it.workspace == 1 }
					if (launcherApps.isNotEmpty()) {
						launcherApps
					} else {
						appsWithPinMeta.take(6)
					}
				}
				
				// Filter active workspace excluded packages
				val wsId = _uiState.value.activeWorkspace
				// A workspace with no entry excludes nothing.
				val excluded = currentSettings.workspaceExcludedPackages[wsId] ?: emptySet()
				val filtered = resolveWorkspaceApps(wsId, appsWithPinMeta, dockApps, excluded)
				
				_uiState.update {
					it.copy(
						availableApps = appsWithPinMeta,
						filteredApps = appsWithPinMeta,
						dockApps = dockApps,
						currentListApps = filtered,
						selectedApp = filtered.firstOrNull(),
						userSettings = currentSettings
					)
				}
				
			} catch (e: Exception) {
				// Any failure leaves the previous UI state untouched and only reports the error.
				e.printStackTrace()
				addTerminalMessage(MessageType.ERROR, "App discovery error: ${e.message}")
			}
		}
	}
}
