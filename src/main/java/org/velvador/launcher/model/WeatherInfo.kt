/*
 * Holds one weather snapshot with daily forecasts and loading or error state, and formats it for
 * display.
 */
package org.velvador.launcher.model

import kotlin.math.roundToInt

data class WeatherInfo(
    val locationName: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val timezone: String = "",
    val temperatureC: Double = 0.0,
    val temperatureF: Double = 0.0,
    val apparentTemperatureC: Double = 0.0,
    val apparentTemperatureF: Double = 0.0,
    val condition: String = "",
    val weatherCode: Int = 0,
    val weatherIcon: String = "☀",
    val humidityPercent: Int = 0,
    val windSpeedKmh: Double = 0.0,
    val isDay: Boolean = true,
    val dailyForecasts: List<DailyForecast> = emptyList(),
    val lastUpdatedMillis: Long = 0L,
    val isLoading: Boolean = false,
    val error: String? = null
) {
    /**
     * Reads the stored field for the chosen unit rather than converting, then rounds half up, so
     * 21.5 °C gives "22°C".
     */
    fun formatTemp(useFahrenheit: Boolean): String = if (useFahrenheit) "${temperatureF.roundToInt()}°F" else "${temperatureC.roundToInt()}°C"
    /**
     * Produces e.g. "☀ 22°C Clear · Oslo"; the location suffix is dropped when the name is blank.
     */
    fun formatSummary(useFahrenheit: Boolean): String = buildString { append(weatherIcon); append(" ${formatTemp(useFahrenheit)} $condition"); if (locationName.isNotBlank()) append(" · $locationName") }
}
