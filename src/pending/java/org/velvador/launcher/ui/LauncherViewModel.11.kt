package org.velvador.launcher.ui

import android.app.Application
import android.content.Intent
import android.provider.MediaStore
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.SettingsRepository

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepository = SettingsRepository(application)
    private val _uiState = MutableStateFlow(LauncherUiState())

    private var activeToast: Toast? = null

    /**
     * Scans for system camera packages and launches the preferred device camera.
     */
    fun launchCameraApp() {
        val ctx = getApplication<Application>()

        // 1. Resolve our cached app registry list for any installed camera app first.
        val matchedApp = _uiState.value.allApps.firstOrNull { app ->
            val pkgLower = app.packageName.lowercase()
            val lblLower = app.label.lowercase()
            pkgLower.contains("camera") ||
            lblLower == "camera" ||
            lblLower.contains("cam")
        }

        if (matchedApp != null) {
            launchApp(matchedApp)
            return
        }

        // 2. Fallback: launch system device camera intents directly if not found in cache.
        try {
            val intent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
            // The start comes from the Application context rather than an Activity, so the
            // new-task flag is needed or startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            addTerminalMessage(MessageType.APP_LAUNCH, "Camera [Still Image]")
        } catch (e: Exception) {
            // Reached when nothing handles the still-image action. Image capture is tried next,
            // and only if both fail is an error logged.
            try {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
                addTerminalMessage(MessageType.APP_LAUNCH, "Camera [Capture]")
            } catch (e2: Exception) {
                addTerminalMessage(MessageType.ERROR, "No camera application found on device")
            }
        }
    }

    /**
     * Renders a system Toast displaying [message].
     */
    fun showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        // Cancelling the previous toast makes a new message replace it instead of queueing behind
        // it.
        activeToast?.cancel()
        val toast = Toast.makeText(getApplication(), message, duration)
        toast.show()
        activeToast = toast
    }

    private var workspacePopupJob: kotlinx.coroutines.Job? = null

    /**
     * Shows [message] in the workspace popup and clears it again after a short delay.
     */
    fun showWorkspacePopup(message: String) {
        // The popup and toasts are exclusive, so any visible toast is cancelled first.
        activeToast?.cancel()
        activeToast = null
        // Cancelling the old timer stops it from clearing this new message before its own 1200 ms
        // are up.
        workspacePopupJob?.cancel()

        _uiState.update {
            it.copy(
                workspacePopupMessage = message
            )
        }

        workspacePopupJob = viewModelScope.launch {
            delay(1200)
            _uiState.update { it.copy(workspacePopupMessage = null) }
        }
    }

    /**
     * Closes the workspace switcher popup box.
     */
    fun dismissWorkspacePopup() {
        // Cancelling the timer keeps a pending clear from firing later, after the popup is already
        // gone.
        workspacePopupJob?.cancel()
        _uiState.update { it.copy(workspacePopupMessage = null) }
    }

    /**
     * Switches the active workspace to [workspaceIndex].
     */
    fun switchWorkspace(workspaceIndex: Int, showPopup: Boolean = false) {
        // Apps are resolved inside update from the same snapshot that is written back. The lambda
        // may run more than once, so logging and the popup happen after it. An empty app list
        // leaves the selection null.
        _uiState.update { state ->
            val preset = state.userSettings.workspaceExcludedPackages[workspaceIndex].orEmpty()
            val apps = resolveWorkspaceApps(workspaceIndex, state.allApps, state.pinnedApps, preset)
            state.copy(
                activeWorkspace = workspaceIndex,
                workspaceApps = apps,
                selectedAppIndex = apps.firstOrNull(),
                isWorkspaceSwitcherOpen = false
            )
        }
        val wsName = when (workspaceIndex) {
            1 -> "Favorites"
            2 -> "Dev & Tools"
            3 -> "Comms & Chat"
            4 -> "Notifications Hub"
            5 -> "Curated News"
            else -> "Workspace $workspaceIndex"
        }
        addTerminalMessage(MessageType.SYSTEM, "Switched to Workspace $workspaceIndex [$wsName]")
        if (showPopup) {
            showWorkspacePopup("Workspace $workspaceIndex: $wsName")
        }

        // Lazy-load notifications or news when switching into their panels
        if (workspaceIndex == 4) refreshNotifications()
        if (workspaceIndex == 5 && _uiState.value.newsArticles.isEmpty() && !_uiState.value.isNewsLoading) {
            loadNewsArticles()
        }
    }

    /**
     * Removes app from a workspace.
     * For Favorites, the app is also marked as unpinned.
     */
    fun removeAppFromWorkspace(workspace: Int, app: AppInfo) {
        // Settings are written first and reloaded, so the UI state matches what the repository
        // stored.
        settingsRepository.removeAppFromWorkspace(workspace, app.packageName)

        val newSettings = settingsRepository.loadSettings()
        val newExcluded = newSettings.workspaceExcludedPackages[workspace].orEmpty()
        // Only removal from workspace 1 clears isPinned locally. The pinned list is then rebuilt
        // from the reloaded pinned set.
        val updatedAllApps = _uiState.value.allApps.map { a ->
            if (workspace == 1 && a.packageName == app.packageName) a.copy(isPinned = false) else a
        }
        val updatedPinned = updatedAllApps.filter { newSettings.pinnedPackages.contains(it.packageName) }
        val newWorkspaceApps = resolveWorkspaceApps(workspace, updatedAllApps, updatedPinned, newExcluded)
        _uiState.update {
            it.copy(
                userSettings = newSettings,
                allApps = updatedAllApps,
                pinnedApps = updatedPinned,
                workspaceApps = newWorkspaceApps,
                selectedAppIndex = newWorkspaceApps.firstOrNull()
            )
        }
        val wsName = when (workspace) {
            1 -> "Favorites"
            2 -> "Dev & Tools"
            3 -> "Comms & Chat"
            4 -> "Notifications Hub"
            else -> "Workspace $workspace"
        }
        addTerminalMessage(MessageType.SYSTEM, "Removed ${app.label} from $wsName")
    }

    /**
     * Restores an app back to a workspace.
     */
    fun restoreAppToWorkspace(workspace: Int, app: AppInfo) {
        settingsRepository.restoreAppToWorkspace(workspace, app.packageName)

        val newSettings = settingsRepository.loadSettings()
        val newExcluded = newSettings.workspaceExcludedPackages[workspace].orEmpty()
        // isPinned is recomputed for every app from the stored pinned set, not just for the
        // restored app.
        val updatedAllApps = _uiState.value.allApps.map { a ->
            a.copy(isPinned = newSettings.pinnedPackages.contains(a.packageName))
        }
        val updatedPinned = updatedAllApps.filter { it.isPinned }
        val newWorkspaceApps = resolveWorkspaceApps(workspace, updatedAllApps, updatedPinned, newExcluded)
        _uiState.update {
            it.copy(
                userSettings = newSettings,
                allApps = updatedAllApps,
                pinnedApps = updatedPinned,
                workspaceApps = newWorkspaceApps,
                selectedAppIndex = newWorkspaceApps.firstOrNull()
            )
        }
        addTerminalMessage(MessageType.SUCCESS, "Restored ${app.label} to Workspace $workspace")
    }

    /**
     * Restores removed preset apps for a workspace, or all workspaces when [workspace] is null.
     */
    fun resetWorkspaceExcluded(workspace: Int? = null) {
        settingsRepository.resetWorkspaceExcluded(workspace)

        val newSettings = settingsRepository.loadSettings()
        // workspaceApps always follows the active workspace, so it is rebuilt for that one even
        // when a different workspace, or all of them, were reset.
        val activeWsIndex = _uiState.value.activeWorkspace
        val newExcluded = newSettings.workspaceExcludedPackages[activeWsIndex].orEmpty()
        val updatedAllApps = _uiState.value.allApps.map { a ->
            a.copy(isPinned = newSettings.pinnedPackages.contains(a.packageName))
        }
        val updatedPinned = updatedAllApps.filter { it.isPinned }
        val newWorkspaceApps = resolveWorkspaceApps(activeWsIndex, updatedAllApps, updatedPinned, newExcluded)
        _uiState.update {
            it.copy(
                userSettings = newSettings,
                allApps = updatedAllApps,
                pinnedApps = updatedPinned,
                workspaceApps = newWorkspaceApps,
                selectedAppIndex = newWorkspaceApps.firstOrNull()
            )
        }
        val scope = if (workspace != null) "Workspace $workspace" else "all workspaces"
        addTerminalMessage(MessageType.SUCCESS, "Reset removed preset apps for $scope")
    }
}
