package org.velvador.launcher.ui

import android.app.Application
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.velvador.launcher.agent.AgentEngine
import org.velvador.launcher.model.AiModelProvider
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.SettingsRepository
import org.velvador.launcher.model.UserSettings
import org.velvador.launcher.service.AppDiscoveryService

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepository = SettingsRepository(application)
    private val appDiscoveryService = AppDiscoveryService(application)
    /**
     * The engine gets its own copy of the settings at construction; only previewUserSettings and
     * updateUserSettings push later changes to it through setSettings.
     */
    private val agentEngine = AgentEngine(settingsRepository.loadSettings(), settingsRepository)

    private val _uiState = MutableStateFlow(LauncherUiState(userSettings = settingsRepository.loadSettings()))

    fun toggleFavoriteApp(app: AppInfo) {
        val newIsPinned = settingsRepository.togglePinnedPackage(app.packageName)
        // Reloaded after the toggle because togglePinnedPackage has already persisted the change,
        // so the pinned list below comes from storage rather than from the cached _uiState.
        val currentSettings = settingsRepository.loadSettings()
        val updatedAllApps = _uiState.value.allApps.map { 
            if (it.packageName == app.packageName) it.copy(isPinned = newIsPinned) else it
        }
        // Pinned apps keep the order of allApps, not the order in which they were pinned.
        val updatedPinned = updatedAllApps.filter { currentSettings.pinnedPackages.contains(it.packageName) }
        val currentWsId = _uiState.value.activeWorkspace
        val excluded = currentSettings.workspaceExcludedPackages[currentWsId] ?: emptySet()
        // Effective apps are rebuilt for the active workspace so the carousel reflects the new pin
        // state without a full refresh.
        val newEffectiveApps = resolveWorkspaceApps(currentWsId, updatedAllApps, updatedPinned, excluded)

        _uiState.update { 
            it.copy(
                allApps = updatedAllApps,
                pinnedApps = updatedPinned,
                effectiveApps = newEffectiveApps,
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

    fun addPinnedShortcut(shortcutInfo: ShortcutInfo, launcherApps: LauncherApps) {
        val packageName = appDiscoveryService.getPinnedShortcutManager().saveShortcut(shortcutInfo, launcherApps)
        // Falls back from the short label to the long label, then to a fixed name when both are
        // null.
        val label = shortcutInfo.shortLabel?.toString() ?: shortcutInfo.longLabel?.toString() ?: "Web App"
        val cleanLabel = label.trim()

        // Settings are read from _uiState rather than storage, so both are assumed to agree at
        // this point.
        val currentSettings = _uiState.value.userSettings
        val updatedPinned = currentSettings.pinnedPackages + packageName
        val updatedSettings = currentSettings.copy(
            pinnedPackages = updatedPinned,
            workspaceExcludedPackages = currentSettings.workspaceExcludedPackages.toMutableMap().apply {
                // Clears any exclusion of the new entry on workspace 1, since the view switches to
                // that workspace below.
                put(1, (currentSettings.workspaceExcludedPackages[1] ?: emptySet()) - packageName)
            }
        )
        settingsRepository.saveSettings(updatedSettings)
        
        // State is updated before refreshApps so the refresh sees workspace 1 and the new pinned
        // set.
        _uiState.update { it.copy(activeWorkspace = 1, userSettings = updatedSettings) }

        refreshApps()
        showToast("Added PWA / Shortcut: $cleanLabel")
        addTerminalMessage(MessageType.SUCCESS, "\u2836 Pinned PWA / Shortcut to Workspace 1: $cleanLabel")
    }

    fun uninstallApp(app: AppInfo) {
        // Entries with a shortcut id are launcher-held shortcuts; they are removed locally and
        // unpinned, with no system uninstall.
        if (!app.shortcutId.isNullOrBlank()) {
            appDiscoveryService.getPinnedShortcutManager().removeShortcut(app.packageName)
            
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

        // Tries ACTION_DELETE, then ACTION_UNINSTALL_PACKAGE, then the app details screen; a toast
        // with the error appears only when all three fail to start.
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_DELETE).apply {
                data = android.net.Uri.parse("package:${app.packageName}")
                putExtra(android.content.Intent.EXTRA_RETURN_RESULT, true)
                // NEW_TASK is required when the intent is started from the application context
                // instead of an activity.
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Prefers the running activity and falls back to the application context when no
            // instance exists.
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
     * Persists and applies settings immediately but, unlike updateUserSettings, keeps the settings
     * panel open and skips refreshApps.
     */
    fun previewUserSettings(newSettings: UserSettings) {
        settingsRepository.saveSettings(newSettings)
        agentEngine.setSettings(newSettings)
        _uiState.update { it.copy(userSettings = newSettings) }
    }

    fun updateUserSettings(newSettings: UserSettings) {
        settingsRepository.saveSettings(newSettings)
        agentEngine.setSettings(newSettings)
        _uiState.update { it.copy(showSettings = false, userSettings = newSettings) }
        
        // Refresh after saving, because new settings can change which apps and icons are shown.
        refreshApps()

        addTerminalMessage(MessageType.SUCCESS, "\u2836 Settings saved! Super key: [${newSettings.superKey.label}], AI: [${newSettings.aiProvider.label}] (${newSettings.aiModel})")
    }

    fun setIconPack(iconPackPackage: String) {
        val latestSettings = _uiState.value.userSettings
        val updatedSettings = latestSettings.copy(iconPackPackage = iconPackPackage)
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }

        val packLabel = if (iconPackPackage.isBlank()) {
            "Default System Icons"
        } else {
            // Shows the raw package name when the pack is no longer among the installed icon
            // packs.
            appDiscoveryService.getIconPackManager().getInstalledIconPacks().find { it.packageName == iconPackPackage }?.label ?: iconPackPackage
        }
        addTerminalMessage(MessageType.SUCCESS, "Icon pack switched to $packLabel")
        
        refreshApps()
    }

    fun getInstalledIconPacks(): List<org.velvador.launcher.theme.InstalledIconPack> {
        return appDiscoveryService.getIconPackManager().getInstalledIconPacks()
    }

    fun toggleHideSystemStatusBar() {
        val latestSettings = _uiState.value.userSettings
        val updatedSettings = latestSettings.copy(hideSystemStatusBar = !latestSettings.hideSystemStatusBar)
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }

        val statusLabel = if (updatedSettings.hideSystemStatusBar) "hidden (top bar flush at edge)" else "visible"
        addTerminalMessage(MessageType.SYSTEM, "System status bar is now $statusLabel")
    }

    fun setHideSystemStatusBar(hide: Boolean) {
        val latestSettings = _uiState.value.userSettings
        // Returns early when the value is unchanged, so no write and no terminal message happen;
        // the toggle variant always writes.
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
        if (latestSettings.cameraNotchBridge == enabled) return

        val updatedSettings = latestSettings.copy(cameraNotchBridge = enabled)
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }

        val statusLabel = if (enabled) "enabled (cyberdeck bridge active)" else "disabled"
        addTerminalMessage(MessageType.SYSTEM, "Camera notch bridge is now $statusLabel")
    }
}
