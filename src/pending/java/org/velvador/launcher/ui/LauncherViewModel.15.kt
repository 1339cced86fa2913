package org.velvador.launcher.ui

import android.app.Application
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.SettingsRepository
import org.velvador.launcher.service.MediaPlaybackService
import org.velvador.launcher.service.WallpaperApiService
import org.velvador.launcher.service.WallpaperService
import org.velvador.launcher.theme.VelvadorThemeDefinition

// This file shows one part of the class LauncherViewModel. This part holds the wallpaper
// loading, fetching and applying logic, the wallpaper API settings update, and the media controls.
// Listed members used here, declared in other parts:
//   fun showToast(message: String, duration: Int = 0)
//   private fun addTerminalMessage(type: MessageType, text: String)
class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepository = SettingsRepository(application)
    val wallpaperService = WallpaperService(application)

    private val mediaPlaybackService = org.velvador.launcher.service.MediaPlaybackService(application)
    val wallpaperApiService = org.velvador.launcher.service.WallpaperApiService()

    private val _uiState = MutableStateFlow(LauncherUiState())

    fun loadMatchedWallpapers(
        theme: VelvadorThemeDefinition? = null,
        category: String? = null,
        tolerance: Float? = null,
        metric: String? = null
    ) {
        val targetTheme = theme ?: _uiState.value.previewingPalettyTheme ?: _uiState.value.currentTheme
        val cat = when {
            category.equals("ALL", ignoreCase = true) -> null
            category == null -> _uiState.value.wallpaperCategoryFilter
            else -> category
        }
        val tol = tolerance ?: _uiState.value.wallpaperTolerance
        val distMetric = metric ?: _uiState.value.wallpaperDistanceMetric

        val (colors, isPreset) = wallpaperApiService.resolveThemeColorQuery(targetTheme)
        val queryDescription = if (isPreset) {
            "preset '$colors'"
        } else {
            "hex palette ($colors)"
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingWallpapers = true,
                    wallpaperCategoryFilter = cat,
                    wallpaperTolerance = tol,
                    wallpaperDistanceMetric = distMetric,
                    wallpaperApiError = null,
                    wallpaperQueryDescription = queryDescription
                )
            }
            wallpaperApiService.searchWallpapers(
                colorHexes = colors,
                tol = tol,
                distMetric = distMetric,
                category = cat,
                limit = 24
            ).fold(
                onSuccess = { items ->
                    _uiState.update {
                        it.copy(
                            matchedWallpapers = items,
                            isLoadingWallpapers = false,
                            wallpaperApiError = if (items.isEmpty()) "No wallpapers matched within tolerance $tol" else null
                        )
                    }
                },
                onFailure = { err ->
                    _uiState.update {
                        it.copy(
                            isLoadingWallpapers = false,
                            wallpaperApiError = "API Error: " + (err.message ?: "Failed to reach wallpaper API")
                        )
                    }
                }
            )
        }
    }

    fun setWallpaperCategoryFilter(category: String?) {
        loadMatchedWallpapers(category = category ?: "ALL")
    }

    fun setWallpaperTolerance(tolerance: Float) {
        loadMatchedWallpapers(tolerance = tolerance)
    }

    fun toggleWallpaperDistanceMetric() {
        val newMetric = if (_uiState.value.wallpaperDistanceMetric == "ciede2000") {
            "euclidean"
        } else {
            "ciede2000"
        }
        loadMatchedWallpapers(metric = newMetric)
    }

    fun fetchAndApplyThemeWallpaper(theme: VelvadorThemeDefinition? = null, category: String? = null) {
        val targetTheme = theme ?: _uiState.value.previewingPalettyTheme ?: _uiState.value.currentTheme
        val (colors, _) = wallpaperApiService.resolveThemeColorQuery(targetTheme)
        
        val cat = category ?: _uiState.value.wallpaperCategoryFilter

        viewModelScope.launch {
            showToast("Matching wallpaper from Docker API for ${targetTheme.name}...")
            
            val tol = _uiState.value.wallpaperTolerance
            val distMetric = _uiState.value.wallpaperDistanceMetric

            val result = wallpaperApiService.searchWallpapers(
                colorHexes = colors,
                tol = tol,
                distMetric = distMetric,
                category = cat,
                limit = 12
            )
            val items = result.getOrNull()
            if (!items.isNullOrEmpty()) {
                val selected = items.take(3).random()
                val distText = selected.distanceScore?.let { "${String.format(Locale.US, "", it)}" } ?: ""
                applyWallpaperFromUrl(
                    url = selected.fullUrl,
                    title = "${targetTheme.name} [${selected.category.uppercase()}$distText]"
                )
            } else {
                val message = result.exceptionOrNull()?.message ?: "No matching wallpapers returned"
                showToast("Wallpaper API: $message", android.widget.Toast.LENGTH_LONG)
                addTerminalMessage(MessageType.ERROR, "Wallpaper API error: $message")
            }
        }
    }

    fun openMediaApp() {
        mediaPlaybackService.openMediaApp(getApplication())
    }

    fun toggleMediaPlayback() {
        mediaPlaybackService.togglePlayPause()
    }

    fun togglePlayPause() {
        toggleMediaPlayback()
    }

    fun updateWallpaperApiSettings(endpoint: String, token: String) {
        // Sanitize and normalize endpoint input
        var cleanedEndpoint = endpoint.trim().trimEnd(*charArrayOf())
        if (cleanedEndpoint.isNotBlank() && !cleanedEndpoint.startsWith("http://", ignoreCase = true) && !cleanedEndpoint.startsWith("https://", ignoreCase = true)) {
            cleanedEndpoint = "https://$cleanedEndpoint"
        }

        // Sanitize and strip 'Bearer ' prefix from token if provided with prefix
        var cleanedToken = token.trim()
        if (cleanedToken.startsWith("Bearer ", ignoreCase = true)) {
            cleanedToken = cleanedToken.substring(7).trim()
        }
        cleanedToken = cleanedToken.replace(Regex(""), "")

        val newSettings = _uiState.value.userSettings.copy(
            wallpaperApiEndpoint = cleanedEndpoint,
            wallpaperApiToken = cleanedToken
        )
        settingsRepository.saveSettings(newSettings)
        _uiState.update { it.copy(userSettings = newSettings) }
        if (cleanedEndpoint.isNotBlank()) {
            loadMatchedWallpapers()
        }
    }

    fun applyWallpaperFromUrl(url: String, title: String = "Online Wallpaper") {
        val settings = _uiState.value.userSettings
        // Background color taken from the theme surface
        val bgColorInt = _uiState.value.currentTheme.colors.surface.toArgb()
        
        // Pass the API token only when downloading from the configured API endpoint
        val activeToken = if (settings.wallpaperApiEndpoint.trimEnd(*charArrayOf()).let { it.isNotBlank() && url.startsWith(it, ignoreCase = true) }) {
            settings.wallpaperApiToken
        } else ""

        viewModelScope.launch {
            showToast("Downloading wallpaper: $title...")
            wallpaperService.downloadAndSetFromUrl(url, settings.wallpaperScaleMode, bgColorInt, activeToken).fold(
                onSuccess = {
                    showToast("Home wallpaper set: $title!")
                    addTerminalMessage(MessageType.SUCCESS, "Wallpaper applied [${settings.wallpaperScaleMode.shortLabel}]: $title")
                },
                onFailure = { err ->
                    val message = err.message ?: "Unknown error"
                    showToast("Failed to apply wallpaper: $message", android.widget.Toast.LENGTH_LONG)
                    addTerminalMessage(MessageType.ERROR, "Wallpaper error: $message")
                }
            )
        }
    }

}
