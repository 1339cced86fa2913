package org.velvador.launcher.ui

import android.app.Application
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.velvador.launcher.model.ClockStyle
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.SettingsRepository
import org.velvador.launcher.model.WallpaperScaleMode
import org.velvador.launcher.service.WallpaperService
import org.velvador.launcher.service.WeatherService
import kotlin.math.round

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    // Services
    private val settingsRepository = SettingsRepository(application)
    val wallpaperService = WallpaperService(application)
    val weatherService = WeatherService(application)

    private val _uiState = MutableStateFlow(LauncherUiState())

    
    fun applyWallpaperFromUri(uri: Uri, label: String) {
        // Settings and the surface colour are read before launching, so the coroutine uses the
        // values from call time even if state changes while the image is processed.
        val userSettings = _uiState.value.userSettings
        val bgColor = _uiState.value.currentTheme.colors.surface.toArgb()
        viewModelScope.launch {
            showToast("Processing local image...")
            val result = wallpaperService.setFromLocalUri(
                uri,
                scaleMode = userSettings.wallpaperScaleMode,
                bgColor = bgColor
            )
            if (result.isSuccess) {
                showToast("Home wallpaper set from device: $label!")
                addTerminalMessage(MessageType.SUCCESS, "Local wallpaper applied [${userSettings.wallpaperScaleMode.shortLabel}]: $label")
            } else {
                // The fallback covers both a missing exception and an exception without a message.
                val err = result.exceptionOrNull()?.message ?: "Unknown error"
                showToast("Failed to apply local wallpaper: $err", 1)
                addTerminalMessage(MessageType.ERROR, "Local wallpaper error: $err")
            }
        }
    }

    /** Applies an opaque solid-color wallpaper. */
    fun applySolidWallpaper(colorInt: Int, label: String = "Solid Color") {
        viewModelScope.launch {
            showToast("Applying solid wallpaper: $label...")
            val result = wallpaperService.setSolidColor(colorInt)
            if (result.isSuccess) {
                showToast("Solid wallpaper applied: $label!")
                addTerminalMessage(MessageType.SUCCESS, "Solid wallpaper applied: $label")
            } else {
                val err = result.exceptionOrNull()?.message ?: "Unknown error"
                showToast("Failed to apply solid wallpaper: $err", 1)
                addTerminalMessage(MessageType.ERROR, "Solid wallpaper error: $err")
            }
        }
    }

    /** Applies an image resource as the wallpaper. */
    fun applyWallpaperFromResource(resId: Int, label: String = "Base Wallpaper") {
        val userSettings = _uiState.value.userSettings
        val bgColor = _uiState.value.currentTheme.colors.surface.toArgb()
        viewModelScope.launch {
            showToast("Applying base wallpaper: $label...")
            val result = wallpaperService.setFromResource(
                resId,
                scaleMode = userSettings.wallpaperScaleMode,
                bgColor = bgColor
            )
            if (result.isSuccess) {
                showToast("Base wallpaper applied: $label!")
                addTerminalMessage(MessageType.SUCCESS, "Base wallpaper applied [${userSettings.wallpaperScaleMode.shortLabel}]: $label")
            } else {
                val err = result.exceptionOrNull()?.message ?: "Unknown error"
                showToast("Failed to apply base wallpaper: $err", 1)
                addTerminalMessage(MessageType.ERROR, "Base wallpaper error: $err")
            }
        }
    }

    fun toggleWallpaperScaleMode() {
        // Only FILL switches to FIT; every other mode, including FIT, switches to FILL.
        val newMode = if (_uiState.value.userSettings.wallpaperScaleMode == WallpaperScaleMode.FILL) {
            WallpaperScaleMode.FIT
        } else {
            WallpaperScaleMode.FILL
        }
        val updatedSettings = _uiState.value.userSettings.copy(wallpaperScaleMode = newMode)
        // The change is persisted before the in-memory state, and both happen before the wallpaper
        // is re-applied.
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }
        addTerminalMessage(MessageType.SUCCESS, "Wallpaper scale mode: ${newMode.shortLabel} (${newMode.description})")
        showToast("Wallpaper mode: ${newMode.label}")
        
        // Re-apply the theme wallpaper for extended themes
        val currentTheme = _uiState.value.currentTheme
        if (currentTheme.isExtended) {
            applyThemeWallpaper(currentTheme)
        }
    }

    /**
     * There is no check against the current mode, so passing the same mode still saves, logs,
     * toasts and re-applies the theme wallpaper.
     */
    fun setWallpaperScaleMode(mode: WallpaperScaleMode) {
        val updatedSettings = _uiState.value.userSettings.copy(wallpaperScaleMode = mode)
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }
        addTerminalMessage(MessageType.SUCCESS, "Wallpaper scale mode: ${mode.shortLabel} (${mode.description})")
        showToast("Wallpaper mode: ${mode.label}")
        
        // Re-apply the theme wallpaper for extended themes
        val currentTheme = _uiState.value.currentTheme
        if (currentTheme.isExtended) {
            applyThemeWallpaper(currentTheme)
        }
    }

    

    /**
     * Triggers the notch animation by stamping its start time.
     */
    fun triggerNotchAnimation() {
        // StateFlow drops equal values, so two triggers in the same millisecond emit only once.
        _uiState.update { it.copy(notchAnimationStart = System.currentTimeMillis()) }
    }

    fun cycleClockStyle() {
        val currentStyle = _uiState.value.userSettings.clockStyle
        // This `when` is used as a value with no else branch, so a new ClockStyle entry will not
        // compile until it gets a successor here.
        val nextStyle = when (currentStyle) {
            ClockStyle.BOXED -> ClockStyle.BRAILLE
            ClockStyle.BRAILLE -> ClockStyle.BOXED
        }
        setClockStyle(nextStyle)
    }

    fun setClockStyle(style: ClockStyle) {
        val updatedSettings = _uiState.value.userSettings.copy(clockStyle = style)
        settingsRepository.saveSettings(updatedSettings)
        _uiState.update { it.copy(userSettings = updatedSettings) }
        addTerminalMessage(MessageType.SUCCESS, "Clock style: ${style.label} [${style.chipLabel}]")
        showToast("Clock: ${style.label}")
    }

    /**
     * The default forces a fetch. With force false, results go only to the terminal log and no
     * toast is shown.
     */
    fun refreshWeather(force: Boolean = true) {
        viewModelScope.launch {
            // Unlike the wallpaper methods, settings are read inside the coroutine, at launch
            // time.
            val settings = _uiState.value.userSettings
            // A blank city is only relabelled for the log; the blank value itself is passed on as
            // cityOverride.
            addTerminalMessage(MessageType.SYSTEM, "Updating weather for ${settings.weatherCity.ifBlank { "current location" }}...")
            val weather = weatherService.fetchWeather(
                cityOverride = settings.weatherCity,
                useFahrenheit = settings.useFahrenheit,
                forceFetch = force
            )
            // The result is stored even when it carries an error, so the UI sees the failure too.
            _uiState.update { state ->
                state.copy(currentWeather = weather)
            }
            if (weather.error == null) {
                val tempStr = weather.formatTemp(settings.useFahrenheit)
                if (force) {
                    // round() sends halves to the even neighbour, so 12.5 km/h shows as 12 and
                    // 13.5 km/h as 14.
                    showToast("${weather.weatherIcon} $tempStr ${weather.condition} · ${weather.locationName} (${weather.humidityPercent}% hum, ${round(weather.windSpeedKmh).toInt()} km/h)")
                }
                addTerminalMessage(MessageType.SUCCESS, "${weather.weatherIcon} $tempStr ${weather.condition} in ${weather.locationName} (Humidity: ${weather.humidityPercent}%, Wind: ${round(weather.windSpeedKmh).toInt()} km/h)")
            } else {
                if (force) {
                    showToast("Weather: ${weather.error}")
                }
                addTerminalMessage(MessageType.ERROR, "Weather update failed: ${weather.error}")
            }
        }
    }

}
