/*
 * Fetches current conditions and a daily forecast for one location and turns them into
 * WeatherInfo. fetchWeather first resolves coordinates: geocodeCity for a typed city, or
 * getDeviceLocation otherwise, with fetchFromIpFallback as the second choice in both cases. It
 * then queries the Open-Meteo forecast endpoint and maps the JSON through parseWmoCode and
 * parseDailyForecast. A successful result is kept in cachedWeather together with lastQueryCity, so
 * a repeat call for the same city within twenty minutes is answered from memory, and a failed call
 * returns the stale cache tagged with the error. The whole fetch runs on Dispatchers.IO, which is
 * what lets the blocking helpers below do network and Geocoder work directly.
 */
package org.velvador.launcher.service

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.velvador.launcher.model.DailyForecast
import org.velvador.launcher.model.WeatherInfo

/**
 * The cache lives in instance fields, so it only spans calls made on the same WeatherService
 * object.
 */
class WeatherService(private val context: Context) {

    /**
     * Holds the last fully parsed result, and only a successful fetch assigns it; the error path
     * hands back a copy and leaves this value unchanged.
     */
    var cachedWeather: WeatherInfo? = null
        private set
    /**
     * Set as soon as a location resolves, before the forecast request, so after a failed forecast
     * it can point somewhere newer than cachedWeather.
     */
    var lastCoordinates: Pair<Double, Double>? = null
        private set
    /**
     * The trimmed override that produced cachedWeather; an empty string stands for the
     * auto-detected location.
     */
    private var lastQueryCity = ""

    suspend fun fetchWeather(
        cityOverride: String = "",
        useFahrenheit: Boolean = false,
        forceRefresh: Boolean = false
    ): WeatherInfo = withContext(Dispatchers.IO) {
        // Trimming lets " Paris " and "Paris" share the cache, and the comparison below also
        // ignores case.
        val target = cityOverride.trim()
        val now = System.currentTimeMillis()

        // A cache hit needs all five checks: not forced, a cached value, no stored error, an age
        // under 1,200,000 ms (20 minutes), and the same query. Example: a value cached at time t
        // and asked for again as "paris" after "Paris" at t+15 min is returned; at t+21 min it is
        // refetched.
        if (!forceRefresh && cachedWeather != null && cachedWeather!!.error == null &&
            (now - cachedWeather!!.lastUpdatedMillis < 20 * 60 * 1000) &&
            target.equals(lastQueryCity, ignoreCase = true)
        ) {
            return@withContext cachedWeather!!
        }

        // A typed city is geocoded first and a blank one uses device location; either way the IP
        // lookup is the second choice, and an exception sends control to the catch block.
        try {
            // 1. Resolve coordinates and location
            val locationResult: Triple<String, Double, Double> = if (target.isNotBlank()) {
                // Geocode specific city override (if provided by user)
                geocodeCity(target) ?: fetchFromIpFallback() ?: throw Exception("Could not resolve location for '$target'")
            } else {
                // Auto detect location (Priority 1: Android system hardware, Priority 2: IP location)
                getDeviceLocation() ?: fetchFromIpFallback() ?: throw Exception("Could not determine current location. Check network connection.")
            }

            val locationName = locationResult.first
            val lat = locationResult.second
            val lon = locationResult.third
            // Published even if the forecast request below fails.
            lastCoordinates = Pair(lat, lon)

            // 2. Fetch meteorological info from Open-Meteo
            val urlString = "https://api.open-meteo.com/v1/forecast?" +
                    "latitude=$lat&longitude=$lon" +
                    "&current=temperature_2m,relative_humidity_2m,apparent_temperature,is_day,weather_code,wind_speed_10m" +
                    "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max" +
                    "&timezone=auto"

            // Connect and read timeouts are 7 s and 8 s, and redirects are followed.
            val connection = URL(urlString).openConnection() as HttpURLConnection
            connection.connectTimeout = 7000
            connection.readTimeout = 8000
            connection.instanceFollowRedirects = true
            connection.connect()

            // A non-200 status is saved before disconnecting and becomes an exception, so it
            // reaches the stale-cache or placeholder path in the catch block.
            if (connection.responseCode != 200) {
                val code = connection.responseCode
                connection.disconnect()
                throw Exception("Weather service responded with HTTP $code")
            }

            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(responseText)

            val timezone = json.optString("timezone", "")
            // getJSONObject throws when "current" is absent, which also routes to the catch block;
            // every field read below uses an opt default instead.
            val current = json.getJSONObject("current")
            
            val tempC = current.optDouble("temperature_2m", 0.0)
            // Fahrenheit is derived locally rather than requested, e.g. 20 °C gives 20 * 9 / 5 +
            // 32 = 68 °F.
            val tempF = (tempC * 9.0 / 5.0) + 32.0
            // When the feels-like value is absent it falls back to the measured temperature.
            val feelsLikeC = current.optDouble("apparent_temperature", tempC)
            val feelsLikeF = (feelsLikeC * 9.0 / 5.0) + 32.0
            val humidity = current.optInt("relative_humidity_2m", 0)
            val windSpeed = current.optDouble("wind_speed_10m", 0.0)
            // An absent is_day reads as 1, so the day icons are used.
            val isDay = current.optInt("is_day", 1) == 1
            val weatherCode = current.optInt("weather_code", 0)

            val (conditionText, conditionEmoji) = parseWmoCode(weatherCode, isDay)

            // Parse daily forecast
            val dailyJson = json.optJSONObject("daily")
            // Passing the response timezone makes the Today and Tomorrow labels follow the
            // forecast location's calendar, not the device's.
            val dailyForecasts = parseDailyForecast(dailyJson, timezone)

            val weatherInfo = WeatherInfo(
                locationName = if (locationName.isBlank()) "Local" else locationName,
                latitude = lat,
                longitude = lon,
                timezone = timezone,
                temperatureC = tempC,
                temperatureF = tempF,
                apparentTemperatureC = feelsLikeC,
                apparentTemperatureF = feelsLikeF,
                condition = conditionText,
                weatherCode = weatherCode,
                weatherIcon = conditionEmoji,
                humidityPercent = humidity,
                windSpeedKmh = windSpeed,
                isDay = isDay,
                dailyForecasts = dailyForecasts,
                lastUpdatedMillis = now,
                isLoading = false,
                error = null
            )
            // The cache and its query key are written together, and only after the whole response
            // has parsed, so they always describe the same request.
            cachedWeather = weatherInfo
            lastQueryCity = target
            return@withContext weatherInfo

        } catch (e: Exception) {
            // Fallback: serve stale cache if available, tagged with the error message
            if (cachedWeather != null) {
                // Returns a copy carrying the message, while the stored cachedWeather keeps error
                // == null, so a later call within the age window can still hit it.
                return@withContext cachedWeather!!.copy(error = e.message)
            }

            // Or yield empty weather block with error string
            return@withContext WeatherInfo(
                locationName = if (target.isBlank()) "Offline" else target,
                condition = "Unavailable",
                weatherIcon = "☁",
                lastUpdatedMillis = now,
                error = e.message ?: "Failed to fetch weather"
            )
        }
    }

    /**
     * Tries to get last known or network-backed location using Android LocationManager.
     */
    @SuppressLint("MissingPermission")
    private fun getDeviceLocation(): Triple<String, Double, Double>? {
        val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // Either the coarse or the fine permission is enough; with neither, the caller moves on to
        // the IP lookup.
        if (!hasCoarse && !hasFine) return null

        // A missing or mistyped service yields null rather than an exception.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val providers = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )

        // Providers are tried in the order network, GPS, passive, and the first non-null last
        // known fix wins. No new fix is requested, and an exception from one provider just moves
        // on to the next.
        for (provider in providers) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    val location = locationManager.getLastKnownLocation(provider)
                    if (location != null) {
                        val lat = location.latitude
                        val lon = location.longitude
                        
                        // Attempt reverse geocoding using Android Geocoder
                        val city = resolveCityFromCoords(lat, lon)
                        // If reverse geocoding gives no name, the label "My Location" is used.
                        return Triple(city ?: "My Location", lat, lon)
                    }
                }
            } catch (e: Exception) {
                // Try fallback providers
            }
        }
        // Null here lets fetchWeather fall through to fetchFromIpFallback.
        return null
    }

    /**
     * Reverse geocodes coordinates into an actual city name using native Android Geocoder.
     */
    private fun resolveCityFromCoords(lat: Double, lon: Double): String? {
        return try {
            // Geocoder.getFromLocation is synchronous and may do network I/O; it runs on the IO
            // dispatcher because fetchWeather wraps the call in withContext.
            val geocoder = Geocoder(context, Locale.getDefault())
            @Suppress("DEPRECATION")
            val addresses = geocoder.getFromLocation(lat, lon, 1)
            // Only the first address is used, reading the most specific name present: locality,
            // then subAdminArea, adminArea, countryName. If all four are null the result is null.
            addresses?.firstOrNull()?.let { addr ->
                addr.locality ?: addr.subAdminArea ?: addr.adminArea ?: addr.countryName
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Fallback to IP-based geolocation API if device coordinates or city lookup are unavailable.
     */
    private fun fetchFromIpFallback(): Triple<String, Double, Double>? {
        // First try ip-api.com (no API key needed)
        try {
            // ip-api.com is tried first, and its body counts only when status is "success".
            val url = URL("http://ip-api.com/json")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.connect()
            if (conn.responseCode == 200) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                if (json.optString("status") == "success") {
                    val city = json.optString("city", "")
                    val lat = json.optDouble("lat", 0.0)
                    val lon = json.optDouble("lon", 0.0)
                    // A coordinate equal to 0.0 is treated as absent, because 0.0 is also the
                    // optDouble default.
                    if (lat != 0.0 && lon != 0.0) {
                        return Triple(city, lat, lon)
                    }
                }
            } else conn.disconnect()
        } catch (e: Exception) {
            // Ignore, fallback to ipapi.co
        }

        // Second try ipapi.co
        try {
            // ipapi.co is the second source; it names the fields latitude and longitude and is
            // sent a User-Agent header.
            val url = URL("https://ipapi.co/json/")
            val conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", "VelvadorLauncher/1.3")
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.connect()
            if (conn.responseCode == 200) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                val city = json.optString("city", "")
                val lat = json.optDouble("latitude", 0.0)
                val lon = json.optDouble("longitude", 0.0)
                if (lat != 0.0 && lon != 0.0) {
                    return Triple(city, lat, lon)
                }
            } else conn.disconnect()
        } catch (_: Exception) {}

        // Null only when both services failed or returned no usable coordinates.
        return null
    }

    /**
     * Geocodes city name into coordinates using Open-Meteo Geocoding API.
     */
    private fun geocodeCity(cityName: String): Triple<String, Double, Double>? {
        return try {
            // URLEncoder uses form encoding, so "New York" becomes "New+York".
            val query = URLEncoder.encode(cityName.trim(), "UTF-8")
            // count=1 asks for only the top-ranked match.
            val url = URL("https://geocoding-api.open-meteo.com/v1/search?name=$query&count=1&language=en&format=json")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.connect()

            if (conn.responseCode == 200) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                val results = json.optJSONArray("results")
                if (results != null && results.length() > 0) {
                    val resObj = results.getJSONObject(0)
                    // The service's canonical name replaces the typed one when present. Unlike the
                    // IP path, coordinates of 0.0 are not rejected here.
                    val name = resObj.optString("name", cityName)
                    val lat = resObj.optDouble("latitude", 0.0)
                    val lon = resObj.optDouble("longitude", 0.0)
                    return Triple(name, lat, lon)
                }
            } else conn.disconnect()
            // No results gives null, so fetchWeather tries the IP lookup next.
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Maps WMO weather codes to a label and icon. isDay changes only codes 0 to 2 and the fallback
     * icon, so parseWmoCode(0, false) gives "Clear" with a moon, and an unlisted code such as 42
     * becomes "Fair".
     */
    fun parseWmoCode(code: Int, isDay: Boolean = true): Pair<String, String> {
        return when (code) {
            0 -> if (isDay) "Sunny" to "☀" else "Clear" to "☾"
            1 -> if (isDay) "Mainly Clear" to "🌤" else "Clear" to "☾"
            2 -> if (isDay) "Partly Cloudy" to "⛅" else "Partly Cloudy" to "☁"
            3 -> "Overcast" to "☁"
            45, 48 -> "Fog" to "🌫"
            51 -> "Light Drizzle" to "🌦"
            53 -> "Drizzle" to "🌦"
            55 -> "Heavy Drizzle" to "🌧"
            56, 57 -> "Freezing Drizzle" to "🌧"
            61 -> "Light Rain" to "🌧"
            63 -> "Rain" to "🌧"
            65 -> "Heavy Rain" to "🌧"
            66, 67 -> "Freezing Rain" to "🌧"
            71 -> "Light Snow" to "❄"
            73 -> "Snow" to "❄"
            75 -> "Heavy Snow" to "❄"
            77 -> "Snow Grains" to "❄"
            80 -> "Light Showers" to "🌦"
            81 -> "Showers" to "🌧"
            82 -> "Heavy Showers" to "🌧"
            85, 86 -> "Snow Showers" to "🌨"
            95 -> "Thunderstorm" to "⛈"
            96, 99 -> "Thunderstorm with Hail" to "⛈"
            else -> "Fair" to (if (isDay) "☀" else "☾")
        }
    }

    private fun parseDailyForecast(dailyObj: JSONObject?, timezone: String): List<DailyForecast> {
        // A missing daily block, or a missing time array, gives an empty list.
        if (dailyObj == null) return emptyList()
        val forecasts = mutableListOf<DailyForecast>()

        val timeArr = dailyObj.optJSONArray("time") ?: return emptyList()
        val codeArr = dailyObj.optJSONArray("weather_code")
        val maxArr = dailyObj.optJSONArray("temperature_2m_max")
        val minArr = dailyObj.optJSONArray("temperature_2m_min")
        val precipArr = dailyObj.optJSONArray("precipitation_probability_max")

        // An unknown or malformed zone ID falls back to the device's zone instead of aborting the
        // parse.
        val zoneId = try {
            if (timezone.isNotBlank()) ZoneId.of(timezone) else ZoneId.systemDefault()
        } catch (e: Exception) {
            ZoneId.systemDefault()
        }

        val nowDate = LocalDate.now(zoneId)

        // The time array sets the number of days, and the other arrays are read by the same index.
        for (i in 0 until timeArr.length()) {
            val dateStr = timeArr.optString(i, "")
            // Blank dates are skipped, so the list can be shorter than the time array.
            if (dateStr.isBlank()) continue

            // Missing arrays or entries default to 0, so an absent temperature shows as 0 °C and
            // 32 °F.
            val code = codeArr?.optInt(i, 0) ?: 0
            val maxC = maxArr?.optDouble(i, 0.0) ?: 0.0
            val minC = minArr?.optDouble(i, 0.0) ?: 0.0
            val maxF = (maxC * 9.0 / 5.0) + 32.0
            val minF = (minC * 9.0 / 5.0) + 32.0
            val precip = precipArr?.optInt(i, 0) ?: 0

            // Daily rows always use the daytime icons.
            val (condText, condEmoji) = parseWmoCode(code, isDay = true)

            // The first date equal to today in zoneId is labelled "Today" and the next one
            // "Tomorrow"; later dates get the full English weekday, and a date that fails ISO
            // parsing is shown as the raw string.
            val dayLabel = try {
                val forecastDate = LocalDate.parse(dateStr)
                when {
                    forecastDate.isEqual(nowDate) -> "Today"
                    forecastDate.isEqual(nowDate.plusDays(1)) -> "Tomorrow"
                    else -> forecastDate.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                }
            } catch (e: Exception) {
                dateStr
            }

            forecasts.add(
                DailyForecast(
                    date = dateStr,
                    dayLabel = dayLabel,
                    tempMinC = minC,
                    tempMaxC = maxC,
                    tempMinF = minF,
                    tempMaxF = maxF,
                    condition = condText,
                    weatherCode = code,
                    weatherIcon = condEmoji,
                    precipitationProbabilityPercent = precip
                )
            )
        }
        // Order follows the API's time array.
        return forecasts
    }
}
