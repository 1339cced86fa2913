/*
 * Holds one day's forecast in both Celsius and Fahrenheit and renders it as a one-line summary in
 * the chosen unit.
 */
package org.velvador.launcher.model

import kotlin.math.roundToInt

data class DailyForecast(
    val date: String = "",
    val dayLabel: String = "",
    val tempMaxC: Double = 0.0,
    val tempMinC: Double = 0.0,
    val tempMaxF: Double = 0.0,
    val tempMinF: Double = 0.0,
    val condition: String = "",
    val weatherCode: Int = 0,
    val weatherIcon: String = "☀",
    val precipitationProbabilityPercent: Int = 0
) {
    /**
     * Rounds to whole degrees, so tempMaxC 21.6 shows as "22°C"; the precipitation suffix is added
     * only when the probability is above zero.
     */
    fun formatSummary(useFahrenheit: Boolean): String {
        val maxTemp = if (useFahrenheit) "${tempMaxF.roundToInt()}°F" else "${tempMaxC.roundToInt()}°C"
        val minTemp = if (useFahrenheit) "${tempMinF.roundToInt()}°F" else "${tempMinC.roundToInt()}°C"
        val precipText = if (precipitationProbabilityPercent > 0) ", $precipitationProbabilityPercent% precip" else ""
        return "$dayLabel ($date): $weatherIcon $condition, High $maxTemp / Low $minTemp$precipText"
    }
}
