package org.velvador.launcher.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.velvador.launcher.model.ClockSubWidget
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.SettingsRepository
import org.velvador.launcher.service.AlarmService
import org.velvador.launcher.service.CalendarEventService
import org.velvador.launcher.service.SurfService
import org.velvador.launcher.service.WeatherService

// ─── View Model ───────────────────────────────────────────────────────────────
class LauncherViewModel(
    application: Application,
    private val settingsRepository: SettingsRepository,
    val weatherService: WeatherService,
    val surfService: SurfService,
    private val alarmService: AlarmService,
    private val calendarEventService: CalendarEventService
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(LauncherUiState())

    // Fetches a weather forecast and prints it to the terminal
    fun showWeatherForecast() {
        viewModelScope.launch {
            val currentSettings = _uiState.value.userSettings
            // A null or blank city means the service resolves the location itself; this text is
            // only for the message.
            val locationDesc = if (currentSettings.weatherCity.isNullOrBlank()) "current location" else currentSettings.weatherCity
            
            addTerminalMessage(MessageType.SYSTEM, "⠶ Fetching forecast for $locationDesc...")
            
            val weather = weatherService.fetchWeather(
                customCity = currentSettings.weatherCity,
                useFahrenheit = currentSettings.useFahrenheit,
                forceRefresh = true
            )
            
            // Update weather info
            _uiState.update {
                it.copy(
                    weatherInfo = weather
                )
            }
            
            // Three outcomes: forecast days present, an error, or no error but no days.
            if (weather.error == null && weather.dailyForecasts.isNotEmpty()) {
                val sb = StringBuilder()
                sb.append("⠶ Weather Forecast for ${weather.locationName}:\n")
                weather.dailyForecasts.forEach { day ->
                    sb.append("• ").append(day.formatSummary(currentSettings.useFahrenheit)).append("\n")
                }
                // trim drops the newline left after the last day.
                addTerminalMessage(MessageType.SUCCESS, sb.toString().trim())
                showToast("Forecast: ${weather.locationName}")
            } else if (weather.error != null) {
                addTerminalMessage(MessageType.ERROR, "Forecast failed: ${weather.error}")
                showToast("Weather: ${weather.error}")
            } else {
                addTerminalMessage(MessageType.SYSTEM, "⠶ No forecast data available.")
            }
        }
    }

    // Saves the custom location for weather forecasts and triggers an immediate weather update
    fun setWeatherCity(city: String) {
        // The stored city is trimmed; the message below shows the value as passed in.
        val updated = _uiState.value.userSettings.copy(
            weatherCity = city.trim()
        )
        // Settings are persisted first, then mirrored into the UI state.
        settingsRepository.saveSettings(updated)
        _uiState.update {
            it.copy(
                userSettings = updated
            )
        }
        addTerminalMessage(
            MessageType.SUCCESS,
            if (city.isBlank()) "Weather set to auto-detect location" else "Weather location set to: $city"
        )
        refreshWeather(true)
    }

    // Toggles between Celsius and Fahrenheit, and immediately refreshes the weather metrics
    fun toggleTemperatureUnit() {
        val currentFahrenheit = _uiState.value.userSettings.useFahrenheit
        val updated = _uiState.value.userSettings.copy(
            useFahrenheit = !currentFahrenheit
        )
        settingsRepository.saveSettings(updated)
        _uiState.update {
            it.copy(
                userSettings = updated
            )
        }
        val unitName = if (updated.useFahrenheit) "Fahrenheit (°F)" else "Celsius (°C)"
        addTerminalMessage(MessageType.SUCCESS, "Temperature unit switched to $unitName")
        refreshWeather(false)
    }

    fun refreshSurfReport(force: Boolean = true) {
        viewModelScope.launch {
            val settings = _uiState.value.userSettings
            // A blank override means auto-detect; the label here only affects the message.
            val spot = settings.surfSpotOverride.ifBlank { "current location" }
            addTerminalMessage(MessageType.SYSTEM, "Checking surf for $spot...")

            // Marks the current surf info as loading before the fetch; the whole surfInfo is then
            // replaced by the fetched report.
            _uiState.update {
                it.copy(
                    surfInfo = it.surfInfo.copy(isLoading = true)
                )
            }

            val report = surfService.fetchSurfReport(
                manualSpotQuery = settings.surfSpotOverride,
                forceRefresh = force
            )

            _uiState.update { it.copy(surfInfo = report) }

            if (report.error == null && report.isAvailable) {
                val sourceType = if (report.isObserved) "[Observed]" else "[Forecast]"
                // The separator and wind text are left out entirely when the report has no wind
                // text.
                val windLabel = if (report.formattedWind().isNotBlank()) " · ${report.formattedWind()}" else ""
                // Toasts only on forced refreshes; the terminal message is written either way.
                if (force) {
                    showToast("${report.formattedHeight()} ${report.surfRating}$windLabel · ${report.spotName} $sourceType")
                }
                addTerminalMessage(
                    MessageType.SUCCESS,
                    "Surf: ${report.formattedHeight()} ${report.surfRating}$windLabel at ${report.spotName} $sourceType (${report.source})"
                )
            } else {
                if (force) {
                    showToast("Surf: ${report.error ?: "Unavailable"}")
                }
                addTerminalMessage(MessageType.ERROR, "Surf update failed: ${report.error ?: "Unavailable"}")
            }
        }
    }

    fun setSurfSpot(spot: String) {
        // Trimmed before saving; a blank value selects auto-detect.
        val updated = _uiState.value.userSettings.copy(
            surfSpotOverride = spot.trim()
        )
        settingsRepository.saveSettings(updated)
        _uiState.update {
            it.copy(
                userSettings = updated
            )
        }
        addTerminalMessage(
            MessageType.SUCCESS,
            if (spot.isBlank()) "Surf spot set to auto-detect location" else "Surf spot set to: $spot"
        )
        refreshSurfReport(force = true)
    }

    fun toggleSurfReport() {
        val current = _uiState.value.userSettings
        val updated = current.copy(showSurfReport = !current.showSurfReport)
        settingsRepository.saveSettings(updated)
        _uiState.update { it.copy(userSettings = updated) }
        addTerminalMessage(
            MessageType.SUCCESS,
            if (updated.showSurfReport) "Surf report widget enabled" else "Surf report widget disabled"
        )
        // Disabling skips the fetch; the last report stays in the state.
        if (updated.showSurfReport) {
            refreshSurfReport(force = true)
        }
    }

    /**
     * Opens the surf report URL, preferring the Surfline app if it is installed,
     * otherwise any app that handles it. Falls back to a force refresh if anything fails.
     */
    fun onSurfClick() {
        val surf = _uiState.value.surfInfo
        val ctx = getApplication<Application>()
        val url = surf.reportUrl
        // Null or blank URL means there is nothing to open, so the click refreshes instead.
        if (url.isNullOrBlank()) {
            // No URL handy – just refresh the report
            refreshSurfReport(force = true)
            return
        }
        try {
            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // Needed because startActivity is called from the application context, not an
                // activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Prefer the Surfline app if it is installed
            val surflinePkg = "com.surfline.android"
            val installed = ctx.packageManager.getLaunchIntentForPackage(surflinePkg) != null
            if (installed) {
                // Pins the intent to that app. If it cannot handle this URL, startActivity throws
                // and the catch below retries without the package.
                viewIntent.setPackage(surflinePkg)
            }
            ctx.startActivity(viewIntent)
        } catch (e: Exception) {
            // Fallback: open in any browser/handler
            try {
                // A new intent with no package set, so any handler for the URL can take it.
                val fallback = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ctx.startActivity(fallback)
            } catch (e2: Exception) {
                // Last resort: force a refresh
                refreshSurfReport(force = true)
            }
        }
    }

    fun refreshAlarms() {
        // Runs on the caller's thread, not in a coroutine.
        val alarm = alarmService.getNextAlarm()
        _uiState.update { it.copy(nextAlarmInfo = alarm) }
    }

    fun refreshCalendarEvents() {
        val event = calendarEventService.getNextUpcomingEvent()
        _uiState.update { it.copy(nextCalendarEvent = event) }
    }

    fun setClockSubWidget(widget: ClockSubWidget) {
        val newSettings = _uiState.value.userSettings.copy(
            showSurfReport = widget == ClockSubWidget.SURF,
            clockSubWidget = widget
        )
        settingsRepository.saveSettings(newSettings)
        _uiState.update { it.copy(userSettings = newSettings) }

        when (widget) {
            ClockSubWidget.SURF -> refreshSurfReport(force = true)
            ClockSubWidget.NEWS -> {
                // News is fetched only when none is loaded yet; an existing list is kept rather
                // than refetched.
                if (_uiState.value.newsArticles.isEmpty()) {
                    loadNewsArticles(newSettings.selectedNewsFeedUrl, false)
                }
            }
            ClockSubWidget.ALARM -> refreshAlarms()
            ClockSubWidget.CALENDAR -> refreshCalendarEvents()
            ClockSubWidget.NONE -> {}
        }

        addTerminalMessage(
            MessageType.SUCCESS,
            "Clock sub-widget set to: ${widget.label} [${widget.badge}]"
        )
        showToast("Widget: ${widget.label}")
    }

    fun cycleClockSubWidget() {
        val current = _uiState.value.userSettings.clockSubWidget
        val all = ClockSubWidget.values()
        // Wraps past the last entry back to the first: with five entries, ordinal 4 gives (4 + 1)
        // % 5 = 0.
        val next = all[(current.ordinal + 1) % all.size]
        setClockSubWidget(next)
    }
}
