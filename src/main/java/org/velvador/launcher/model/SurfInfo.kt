/*
 * Carries one surf report with its loading and error state, plus helpers that turn the raw height
 * and wind strings into display text.
 */
package org.velvador.launcher.model

data class SurfInfo(
    val spotName: String = "",
    val spotId: String = "",
    val surfHeight: String = "",
    val surfUnit: String = "FT+",
    val surfRating: String = "",
    val isObserved: Boolean = false,
    val windSpeed: String = "",
    val windUnit: String = "kts",
    val windDirection: String = "",
    val source: String = "Surfline",
    val reportUrl: String = "",
    val lastUpdatedMillis: Long = 0L,
    val isLoading: Boolean = false,
    val error: String? = null
) {
    fun formattedHeight(): String {
        if (surfHeight.isBlank()) return ""
        val height = surfHeight.trim()
        val unit = surfUnit.trim()
        // Adds the unit only when the height does not already end with it, ignoring case, so "3-4"
        // becomes "3-4 FT+" while "3-4ft+" stays as it is.
        return if (unit.isNotBlank() && !height.endsWith(unit, ignoreCase = true)) {
            "$height $unit"
        } else {
            height
        }
    }

    fun formattedWind(): String {
        if (windSpeed.isBlank() && windDirection.isBlank()) return ""
        val speed = windSpeed.trim()
        val unit = windUnit.trim().ifBlank { "kts" }
        val dir = windDirection.trim()
        // With no speed, only the direction is returned and the unit is dropped.
        return when {
            speed.isNotBlank() && dir.isNotBlank() -> "$speed $unit $dir"
            speed.isNotBlank() -> "$speed $unit"
            else -> dir
        }
    }

    /**
     * Wind data alone does not make a report available.
     */
    fun isAvailable(): Boolean = surfHeight.isNotBlank() || surfRating.isNotBlank()
}
