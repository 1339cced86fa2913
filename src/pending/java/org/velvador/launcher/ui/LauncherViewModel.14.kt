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
import org.velvador.launcher.service.WallpaperService
import org.velvador.launcher.theme.VelvadorThemeDefinition
import org.velvador.launcher.theme.PalettyThemeRepository
import org.velvador.launcher.theme.ThemeConfigManager

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Must be created before wallpaperService and palettyRepo, which both read its aiWallpaperUrl.
     */
    private val themeConfigManager = ThemeConfigManager(application)
    val wallpaperService = WallpaperService(application, themeConfigManager.aiWallpaperUrl)
    private val palettyRepo = PalettyThemeRepository(themeConfigManager.aiWallpaperUrl)

    // Velvador Theme Collections
    val standardThemes: List<VelvadorThemeDefinition> = FallbackThemeParser.getStandardThemes()
    val extendedThemes: List<VelvadorThemeDefinition> = FallbackThemeParser.getExtendedThemes()

    private fun getInitialTheme(): VelvadorThemeDefinition {
        val savedThemeId = themeConfigManager.getSavedThemeId()
        val allThemes = standardThemes + extendedThemes
        return if (savedThemeId != null) {
            // A saved id that matches no theme falls back to the first standard theme. That call
            // throws if standardThemes is empty.
            allThemes.find { it.id == savedThemeId } ?: standardThemes.first()
        } else {
            standardThemes.first()
        }
    }

    /**
     * Declared after standardThemes and extendedThemes on purpose. Property initializers run in
     * order, so getInitialTheme() needs both lists built first. Saved overrides, colours and
     * custom themes are read once, here, at construction.
     */
    private val _uiState = MutableStateFlow(
        LauncherUiState(
            currentTheme = getInitialTheme(),
            showAppDrawer = false,
            highlightedAppId = null,
            availableWallpapers = emptyList(),
            apps = emptyList(),
            userSettings = org.velvador.launcher.model.UserSettings(
                highlightModeEnabled = true
            ),
            customMappings = emptyMap(),
            customThemeOverrides = themeConfigManager.getCustomThemeOverrides(),
            customColorsList = themeConfigManager.getSavedCustomColors(),
            customThemesList = themeConfigManager.loadSavedCustomThemes()
        )
    )

    // Uninstall request actions
    fun requestRemoveApp(app: AppInfo) {
        _uiState.update { it.copy(
            requestRemoveApp = app
        ) }
    }

    fun dismissRemoveApp() {
        _uiState.update { it.copy(
            requestRemoveApp = null
        ) }
    }

    // Theme Selection
    fun selectTheme(theme: VelvadorThemeDefinition, applyWallpaper: Boolean = true) {
        // Committing a selection ends any Paletty preview, so a later cancel or save cannot act on
        // a stale preview.
        _uiState.update { it.copy(
            previewingPalettyTheme = null
        ) }
        themeConfigManager.setTheme(theme)
        loadMatchedWallpapers(theme)

        // Download and set the home wallpaper for extended themes
        if (applyWallpaper && theme.isExtended) {
            // Strip the id's prefix and variant suffixes to get the wallpaper slug
            val rawName = theme.id
                .removePrefix("100-")
                .removeSuffix("-oled")
                .removeSuffix("-day")
                .removeSuffix("-high-contrast")
                .removeSuffix("-day-high-contrast")
            
            // The scale mode is read before launching, so the coroutine uses the setting in effect
            // when the theme was picked.
            val modeCopy = _uiState.value.userSettings
            val targetMode = modeCopy.wallpaperScaleMode
            val bgColor = theme.colors.surface.toArgb()
            
            viewModelScope.launch {
                addTerminalMessage(MessageType.SYSTEM, "Pulling wallpaper for ${theme.name} from GitHub [${targetMode.shortLabel}]...")
                val result = wallpaperService.downloadAndSetWallpaper(
                    themeName = rawName,
                    variant = theme.variant,
                    motif = theme.motif,
                    mode = targetMode,
                    backgroundColor = bgColor,
                    githubUrl = theme.wallpaperUrl,
                    extraFileCandidates = theme.wallpapers
                )
                if (result.isSuccess) {
                    // %02d pads the index to two digits, e.g. 7 shows as "07".
                    addTerminalMessage(MessageType.SUCCESS, "Home wallpaper scaled & set (${targetMode.shortLabel}): #${String.format("%02d", theme.index)} ${theme.name}")
                    showToast("Home wallpaper set for ${theme.name}!")
                } else {
                    // On a failed download the colours stay applied; only the wallpaper step is
                    // dropped.
                    addTerminalMessage(MessageType.SYSTEM, "Applied theme colors.")
                }
            }
        }
    }

    // Theme Wallpaper set
    fun applyThemeWallpaper(theme: VelvadorThemeDefinition) {
        // Only extended themes carry a wallpaper to download.
        if (!theme.isExtended) {
            showToast("Standard themes use transparent background")
            return
        }

        val rawName = theme.id
            .removePrefix("100-")
            .removeSuffix("-oled")
            .removeSuffix("-day")
            .removeSuffix("-high-contrast")
            .removeSuffix("-day-high-contrast")
        
        val modeCopy = _uiState.value.userSettings
        val targetMode = modeCopy.wallpaperScaleMode
        val bgColor = theme.colors.surface.toArgb()
        
        viewModelScope.launch {
            showToast("Applying wallpaper for ${theme.name} [${targetMode.shortLabel}]...")
            val result = wallpaperService.downloadAndSetWallpaper(
                themeName = rawName,
                variant = theme.variant,
                motif = theme.motif,
                mode = targetMode,
                backgroundColor = bgColor,
                defaultUrl = "",
                githubUrl = theme.wallpaperUrl,
                extraFileCandidates = theme.wallpapers
            )
            if (result.isSuccess) {
                showToast("Home wallpaper scaled & set: ${theme.name}!")
                addTerminalMessage(MessageType.SUCCESS, "Home wallpaper set [${targetMode.shortLabel}]: ${theme.name}")
            } else {
                // If the failure carries no message, this shows "null".
                showToast("Failed to download wallpaper: ${result.exceptionOrNull()?.message}")
            }
        }
    }

    // Paletty Random Fetch
    fun fetchRandomPalettyTheme(dismissModal: Boolean = true) {
        viewModelScope.launch {
            _uiState.update { it.copy(
                isFetchingPaletty = true,
                showThemePicker = if (dismissModal) false else it.showThemePicker
            ) }
            try {
                val fetched = palettyRepo.fetchRandomPalette()
                // The fetched palette is shown as currentTheme but never passed to
                // themeConfigManager.setTheme. That is what lets cancelPreviewTheme restore the
                // persisted theme.
                _uiState.update { it.copy(
                    previewingPalettyTheme = fetched,
                    currentTheme = fetched,
                    isFetchingPaletty = false
                ) }
                loadMatchedWallpapers(fetched)
                addTerminalMessage(MessageType.SYSTEM, "⠾ Previewing Paletty theme: ${fetched.name}")
            } catch (e: Exception) {
                // Clears the loading flag on failure so the UI does not stay in the fetching
                // state.
                _uiState.update { it.copy(isFetchingPaletty = false) }
                addTerminalMessage(MessageType.ERROR, "Could not roll Paletty theme: ${e.message}")
            }
        }
    }

    fun savePreviewingTheme() {
        val previewing = _uiState.value.previewingPalettyTheme
        // Does nothing when no preview is active.
        if (previewing != null) {
            themeConfigManager.saveCustomTheme(previewing)
            // The list is reloaded from storage rather than appended to, so it matches what was
            // persisted.
            val updatedThemes = themeConfigManager.loadSavedCustomThemes()
            _uiState.update { it.copy(
                customThemesList = updatedThemes,
                previewingPalettyTheme = null,
                currentTheme = previewing
            ) }
            addTerminalMessage(MessageType.SUCCESS, "⡺ Saved theme '${previewing.name}' to custom themes")
        }
    }

    fun cancelPreviewTheme() {
        // Restores whatever theme the config manager holds, discarding the preview shown in the
        // UI.
        val selected = themeConfigManager.getCurrentTheme().value
        _uiState.update { it.copy(
            previewingPalettyTheme = null,
            currentTheme = selected
        ) }
        loadMatchedWallpapers(selected)
        addTerminalMessage(MessageType.SYSTEM, "- Cancelled theme preview")
    }

    fun deleteCustomTheme(id: String) {
        themeConfigManager.deleteCustomTheme(id)
        val updated = themeConfigManager.loadSavedCustomThemes()
        _uiState.update { it.copy(
            customThemesList = updated,
            currentTheme = themeConfigManager.getCurrentTheme().value
        ) }
        addTerminalMessage(MessageType.SYSTEM, "- Deleted custom theme")
    }
}
