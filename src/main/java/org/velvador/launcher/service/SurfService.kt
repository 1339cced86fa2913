/*
 * Builds a SurfInfo report for one surf spot, trying several sources in turn and keeping the last
 * result in memory. fetchSurfReport runs on the IO dispatcher. It returns a fresh cached report
 * when it can; otherwise it resolves device coordinates and picks a spot from SurfSpotCatalog. It
 * then loads the spot page in a hidden WebView on the main thread and polls its DOM with injected
 * JavaScript. If that gives nothing usable, it queries the Open-Meteo marine and forecast APIs and
 * derives a height range and rating itself. If both fail, it returns a report carrying an error
 * message.
 */
package org.velvador.launcher.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.roundToInt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject
import org.velvador.launcher.model.SurfInfo
import org.velvador.launcher.model.SurfSpot
import org.velvador.launcher.model.SurfSpotCatalog

/**
 * Reads the weather service only for its lastCoordinates, which are the first choice when
 * resolving the user's position.
 */
class SurfService(
    private val context: Context,
    private val weatherService: WeatherService
) {
    /**
     * Holds the last report returned by fetchSurfReport, including error fallbacks. Only reports
     * with a null error can be served back from the cache, so an error result is never reused as a
     * cache hit.
     */
    private var cachedSurf: SurfInfo? = null
    /**
     * Stores the trimmed override text from the last successful fetch. It is compared
     * case-insensitively, so "Pipeline" and " pipeline " share one cache entry. An empty string
     * matches the default, location-based query.
     */
    private var lastQuerySpot: String = ""

    /**
     * Passing forceRefresh = true skips the cache check. The whole body runs on Dispatchers.IO
     * because coordinate resolution and the Open-Meteo calls do blocking network reads.
     */
    suspend fun fetchSurfReport(spotOverride: String = "", forceRefresh: Boolean = false): SurfInfo? = withContext(Dispatchers.IO) {
        val overrideTrimmed = spotOverride.trim()
        val now = System.currentTimeMillis()
        
        val cached = cachedSurf
        // A cache hit needs four things: no force refresh, an error-free cached report, an age
        // under 30 * 60 * 1000 = 1,800,000 ms (30 minutes), and the same override text as the
        // cached query.
        if (!forceRefresh && cached != null && cached.error == null && (now - cached.lastUpdatedMillis) < 30 * 60 * 1000L && overrideTrimmed.equals(lastQuerySpot, ignoreCase = true)) {
            return@withContext cached
        }

        // Coordinates are resolved before the spot is chosen because the nearest-spot and hex-id
        // branches both use them. The result may be null.
        val coords = resolveCoordinates()
        // Selection order is: a catalog match on the override name or slug; then the hex-id case;
        // then the spot closest to the coordinates; then the first catalog entry when no
        // coordinates are known. With a blank override, the closest spot is used, or the first
        // entry.
        val targetSpot = when {
            overrideTrimmed.isNotBlank() -> {
                SurfSpotCatalog.findByNameOrSlug(overrideTrimmed) ?: run {
                    // A 24-character lowercase hex string is treated as a raw Surfline spot id
                    if (overrideTrimmed.length == 24 && overrideTrimmed.all { it.isDigit() || it in 'a'..'f' }) {
                        // With no resolved coordinates, this ad-hoc spot gets fixed default
                        // latitude and longitude. Those coordinates are used for any later wind
                        // and marine queries.
                        SurfSpot(
                            overrideTrimmed,
                            overrideTrimmed,
                            "spot",
                            coords?.first ?: -33.7972,
                            coords?.second ?: 151.2889
                        )
                    } else if (coords != null) {
                        // An override that is neither a catalog entry nor a valid hex id falls
                        // back to the spot nearest the user, the same as a blank override would.
                        SurfSpotCatalog.findClosestSpot(coords.first, coords.second)
                    } else {
                        SurfSpotCatalog.SPOTS.first()
                    }
                }
            }
            coords != null -> {
                SurfSpotCatalog.findClosestSpot(coords.first, coords.second)
            }
            else -> SurfSpotCatalog.SPOTS.first()
        }

        Log.d("SurfService", "Fetching surf report for target spot: ${targetSpot.name} (${targetSpot.url})")

        // 1. Attempt Surfline extraction using a hidden WebView
        val surflineInfo = trySurflineWebView(targetSpot)
        // isAvailable gates each source. A Surfline result that fails it falls through to
        // Open-Meteo, the same as when the WebView extraction fails outright.
        if (surflineInfo != null && surflineInfo.isAvailable()) {
            // The page scrape often finds height but not wind, so missing wind fields are filled
            // from the Open-Meteo forecast. Each field is filled only if it is blank. The unit
            // becomes "kts" only when the speed itself came from fetchWind, which requests knots.
            val enrichedSurfline = if (surflineInfo.windSpeed.isBlank() || surflineInfo.windDirection.isBlank()) {
                val wind = fetchWind(targetSpot.latitude, targetSpot.longitude)
                if (wind != null) {
                    surflineInfo.copy(
                        windSpeed = surflineInfo.windSpeed.ifBlank { wind.first },
                        windUnit = if (surflineInfo.windSpeed.isBlank()) "kts" else surflineInfo.windUnit,
                        windDirection = surflineInfo.windDirection.ifBlank { wind.second }
                    )
                } else surflineInfo
            } else surflineInfo
            Log.d("SurfService", "Surfline extraction SUCCESS: ${enrichedSurfline.formattedHeight()} ${enrichedSurfline.surfRating} wind: ${enrichedSurfline.formattedWind()} (Observed: ${enrichedSurfline.isObserved})")
            // Successful results update both the cache and lastQuerySpot, so the next call with
            // the same override text can reuse this result within 30 minutes.
            cachedSurf = enrichedSurfline
            lastQuerySpot = overrideTrimmed
            return@withContext enrichedSurfline
        }

        // 2. Fallback to Open-Meteo Marine API
        Log.d("SurfService", "Surfline not available, querying Open-Meteo marine fallback...")
        // This marine query uses the target spot's own coordinates, not the device coordinates, so
        // it works for an ad-hoc hex-id spot too.
        val openMeteoInfo = fetchFromOpenMeteoMarine(targetSpot)
        if (openMeteoInfo != null && openMeteoInfo.isAvailable()) {
            Log.d("SurfService", "Open-Meteo marine SUCCESS: ${openMeteoInfo.formattedHeight()} ${openMeteoInfo.surfRating} wind: ${openMeteoInfo.formattedWind()}")
            cachedSurf = openMeteoInfo
            lastQuerySpot = overrideTrimmed
            return@withContext openMeteoInfo
        }

        // Final fallback
        val fallbackResult = cached?.copy(error = "Surf data currently unavailable") ?: SurfInfo(
            spotName = targetSpot.name,
            spotId = targetSpot.id,
            surfHeight = "1-2",
            surfUnit = "FT+",
            surfRating = "FAIR",
            isObserved = true,
            source = "Surfline (Cached)",
            reportUrl = targetSpot.url,
            lastUpdatedMillis = now,
            error = "Surf data currently unavailable"
        )
        cachedSurf = fallbackResult
        return@withContext fallbackResult
    }

    /**
     * Runs on Dispatchers.Main because WebView must be created and driven on the UI thread. The
     * result arrives through the CompletableDeferred, completed by the polling callback with a
     * SurfInfo, or with null after nine failed polls.
     */
    private suspend fun trySurflineWebView(spot: SurfSpot): SurfInfo? = withContext(Dispatchers.Main) {
        try {
            val deferred = CompletableDeferred<SurfInfo?>()
            val webView = WebView(context)
            
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Third-party cookies are enabled per WebView. JavaScript, DOM storage and a mobile
            // browser user agent are set below so the page renders its conditions as it would in a
            // phone browser.
            cookieManager.setAcceptThirdPartyCookies(webView, true)
            
            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                loadsImagesAutomatically = true
                userAgentString = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36"
            }
            
            // The handler posts to the main looper, so checkDom and every JavaScript callback run
            // on the same thread as this coroutine. That is why the plain local vars below can be
            // shared without synchronization.
            val handler = Handler(Looper.getMainLooper())
            // pollRunnable always holds the most recently posted poll, so cleanup can cancel a
            // poll still pending.
            var pollRunnable: Runnable? = null
            var pollCount = 0
            var isDestroyed = false
            // pollStarted ensures only one polling chain starts, even if onPageFinished fires
            // several times, for example after redirects.
            var pollStarted = false

            // Tries specific class selectors first, then partial class matches, then page-text
            // regexes. Height "SURF 3-4 FT" gives height 3-4 and unit FT+. Wind text "12 kts NW"
            // gives speed 12, unit kts, direction NW. Ratings are searched in list order within
            // the first 2500 characters of the page text, and multi-word ratings are listed before
            // the single words they contain. found is true only when a height was read; a missing
            // rating then defaults to FAIR.
            val extractionJs = """
                (function() {
                    function getText(sel) {
                        try {
                            var el = document.querySelector(sel);
                            return el ? el.innerText.trim() : null;
                        } catch(e) { return null; }
                    }

                    var title = document.title || '';
                    var isCloudflare = title.indexOf('Just a moment') !== -1 ||
                                       title.indexOf('Attention Required') !== -1 ||
                                       document.querySelector('#challenge-stage') !== null;

                    var height = getText('.ConditionObservation_value__xubDH') ||
                                 getText('[class*="ConditionObservation_value"]') ||
                                 getText('[class*="quiver-surf-height"]') ||
                                 getText('[data-testid="spot-wave-height"]');

                    var unit = getText('.ConditionObservation_unit__aP9nH') ||
                               getText('[class*="ConditionObservation_unit"]') || 'FT+';

                    var rating = getText('.CurrentWaveRating_rating__FlxSd') ||
                                 getText('[class*="CurrentWaveRating_rating"]') ||
                                 getText('[class*="quiver-colored-condition-rating"]');

                    var isObserved = document.querySelector(
                        '.ObservedBadge_observedBadge__Zy5ob, .sl-observed-badge, [class*="ObservedBadge_observedBadge"], [data-testid="observed-badge"]'
                    ) != null;

                    var pageText = (document.body && document.body.innerText) ? document.body.innerText : '';
                    if (!isObserved && pageText.indexOf('OBSERVED') !== -1) {
                        isObserved = true;
                    }

                    if (!rating) {
                        var knownRatings = ['VERY POOR', 'POOR TO FAIR', 'FAIR TO GOOD', 'POOR', 'FAIR', 'GOOD', 'EPIC'];
                        for (var r = 0; r < knownRatings.length; r++) {
                            var rIndex = pageText.indexOf(knownRatings[r]);
                            if (rIndex !== -1 && rIndex < 2500) {
                                rating = knownRatings[r];
                                break;
                            }
                        }
                    }

                    if (!height) {
                        var surfMatch = pageText.match(/(?:SURF(?:\s+HEIGHT)?[\s:]*)(\d+(?:-\d+)?\+?)\s*(FT|M)/i);
                        if (surfMatch && surfMatch[1]) {
                            height = surfMatch[1];
                            if (surfMatch[2]) unit = surfMatch[2].toUpperCase() + (surfMatch[1].indexOf('+') !== -1 ? '' : '+');
                        }
                    }

                    var windSpeed = '';
                    var windUnit = 'kts';
                    var windDirection = '';

                    // 1. Direct Surfline card/class selector
                    var windContainers = document.querySelectorAll(
                        '[class*="cardWind"], [class*="card_wind"], [class*="Wind_container"], ' +
                        '[class*="SpotCurrentConditions_cardWind"], [class*="Wind_wind"], ' +
                        '[class*="sl-wind"], [data-testid*="wind"]'
                    );
                    for (var i = 0; i < windContainers.length; i++) {
                        var txt = windContainers[i].innerText.trim();
                        if (txt) {
                            var m = txt.match(/(\d+(?:-\d+)?)\s*(kts|kt|knots|mph|km\/h)?\s*([NESW]{1,3}|Offshore|Onshore|Cross-shore)?/i);
                            if (m && m[1]) {
                                windSpeed = m[1];
                                if (m[2]) windUnit = m[2].toLowerCase();
                                if (m[3]) windDirection = m[3].toUpperCase();
                                break;
                            }
                        }
                    }

                    // 2. Wildcard scan for short text containing kts / knots
                    if (!windSpeed) {
                        var allShort = document.querySelectorAll('p, span, div, h3, h4');
                        for (var j = 0; j < allShort.length; j++) {
                            var t = allShort[j].innerText.trim();
                            if (t.length > 0 && t.length < 60 && (t.indexOf('kts') !== -1 || t.indexOf('KTS') !== -1 || t.indexOf('knots') !== -1)) {
                                var sm = t.match(/(\d+(?:-\d+)?)\s*(kts|kt|knots)?\s*([NESW]{1,3}|Offshore|Onshore|Cross-shore)?/i);
                                if (sm && sm[1]) {
                                    windSpeed = sm[1];
                                    if (sm[2]) windUnit = sm[2].toLowerCase();
                                    if (sm[3]) windDirection = sm[3].toUpperCase();
                                    break;
                                }
                            }
                        }
                    }

                    // 3. Attribute / direction lookup if speed found without direction
                    if (windSpeed && !windDirection) {
                        var dirEl = document.querySelector('[class*="direction" i], [aria-label*="wind" i], [title*="wind" i]');
                        if (dirEl) {
                            var dt = (dirEl.getAttribute('aria-label') || dirEl.getAttribute('title') || dirEl.innerText).trim();
                            var dm = dt.match(/([NESW]{1,3}|Offshore|Onshore|Cross-shore)/i);
                            if (dm) windDirection = dm[1].toUpperCase();
                        }
                    }

                    if (height && height.length > 0) {
                        return JSON.stringify({
                            found: true,
                            title: title,
                            isCloudflare: isCloudflare,
                            height: height,
                            unit: unit,
                            rating: rating || 'FAIR',
                            isObserved: isObserved,
                            windSpeed: windSpeed,
                            windUnit: windUnit,
                            windDirection: windDirection
                        });
                    }
                    return JSON.stringify({ found: false, title: title, isCloudflare: isCloudflare });
                })();
            """.trimIndent()

            // Idempotent through isDestroyed, because both the success path and the finally block
            // below call it. It removes the pending poll before destroying the WebView, so no poll
            // runs against a destroyed view.
            fun cleanup() {
                if (isDestroyed) return
                isDestroyed = true
                pollRunnable?.let { handler.removeCallbacks(it) }
                try {
                    webView.stopLoading()
                    webView.destroy()
                } catch (_: Exception) {}
            }

            fun checkDom() {
                // Stops a chain that is still posted after a result was delivered or the WebView
                // was torn down.
                if (deferred.isCompleted || isDestroyed) return
                pollCount++
                webView.evaluateJavascript(extractionJs) { result ->
                    if (deferred.isCompleted) return@evaluateJavascript
                    // The deferred may already be complete when this callback arrives, for example
                    // after the timeout; the check above keeps the result from being completed
                    // twice.
                    Log.d("SurfService", "checkDom poll #$pollCount result: $result")
                    try {
                        // Result is a JSON-encoded string of JSON (quoted & escaped), so extract inner JSON
                        val inner = if (result != null && result.startsWith("\"") && result.endsWith("\"") && result.length > 2) {
                            // evaluateJavascript hands back the JavaScript value JSON-encoded, and
                            // the script returns a string, so the payload arrives wrapped in
                            // quotes. For example, "{\"found\":false}" becomes {"found":false}
                            // after the quotes are stripped and escaped quotes and backslashes are
                            // undone.
                            result.substring(1, result.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
                        } else result ?: ""

                        // Anything that is not an object, such as the text null, is treated as not
                        // found, and polling continues.
                        if (inner.startsWith("{")) {
                            val obj = JSONObject(inner)
                            val found = obj.optBoolean("found", false)
                            if (found) {
                                val height = obj.optString("height", "")
                                val unit = obj.optString("unit", "FT+")
                                val rating = obj.optString("rating", "FAIR")
                                val isObserved = obj.optBoolean("isObserved", false)
                                val windSpeed = obj.optString("windSpeed", "")
                                val windUnit = obj.optString("windUnit", "kts")
                                val windDirection = obj.optString("windDirection", "")
                                // The defaults here mirror those in the script, so a partially
                                // filled object still produces a report tagged with the spot's
                                // name, id and page URL.
                                deferred.complete(SurfInfo(
                                    spotName = spot.name,
                                    spotId = spot.id,
                                    surfHeight = height,
                                    surfUnit = unit,
                                    surfRating = rating,
                                    isObserved = isObserved,
                                    windSpeed = windSpeed,
                                    windUnit = windUnit,
                                    windDirection = windDirection,
                                    source = "Surfline",
                                    reportUrl = spot.url,
                                    lastUpdatedMillis = System.currentTimeMillis()
                                ))
                                // Cleans up right away instead of waiting for the finally block,
                                // so the page stops loading as soon as data is found.
                                cleanup()
                                return@evaluateJavascript
                            }
                        }
                    } catch (_: Exception) {}

                    // pollCount is incremented before evaluation, so nine polls run in all. The
                    // first runs 1500 ms after the page finishes and the rest at 1300 ms
                    // intervals: 1.5 + 8 × 1.3 = 11.9 s of polling. JSON parse errors are
                    // swallowed above, so they also lead to another retry.
                    if (pollCount < 9 && !deferred.isCompleted) {
                        pollRunnable = Runnable { checkDom() }
                        handler.postDelayed(pollRunnable!!, 1300L)
                    } else if (!deferred.isCompleted) {
                        // After the last poll the caller receives null right away, instead of
                        // waiting for the 12 s timeout.
                        deferred.complete(null)
                        cleanup()
                    }
                }
            }

            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Start polling 1.5s after the page finishes loading
                    if (pollStarted || isDestroyed) return
                    pollStarted = true
                    pollRunnable = Runnable { checkDom() }
                    // The first poll is delayed to give client-side scripts time to fill in the
                    // conditions after the document load event.
                    handler.postDelayed(pollRunnable!!, 1500L)
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    if (request?.isForMainFrame == true) {
                        val pollsSoFar = pollCount
                    }
                }
            }

            webView.loadUrl(spot.url)
            
            return@withContext try {
                // The 12000 ms timeout counts from loadUrl, so a slow page load shortens the
                // polling window. On timeout, withTimeoutOrNull yields null, and finally still
                // destroys the WebView, including on cancellation.
                withTimeoutOrNull(12000L) { deferred.await() }
            } finally {
                cleanup()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the caller's coroutine cancels normally instead of
            // treating it as a failed fetch.
            if (e is CancellationException) throw e
            return@withContext null
        }
    }

    /**
     * Blocking HTTP call, made only from fetchSurfReport's IO context. It returns null on a
     * non-200 response or on any exception, such as a missing "current" object.
     */
    private fun fetchFromOpenMeteoMarine(spot: SurfSpot): SurfInfo? {
        try {
            val urlStr = "https://marine-api.open-meteo.com/v1/marine?latitude=${spot.latitude}&longitude=${spot.longitude}&current=wave_height,wave_direction,wave_period"
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.connect()

            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                val json = JSONObject(body)
                val current = json.getJSONObject("current")

                val heightMeters = current.optDouble("wave_height", 0.0)
                val periodSec = current.optDouble("wave_period", 0.0)

                // Converts metres to feet, then scales by 0.82 before bucketing. For example, 1.0
                // m gives 3.28084 × 0.82 ≈ 2.69 ft, which maps to "2-3", and 2.0 m gives about
                // 5.38 ft, which maps to "5-6".
                val heightFeet = heightMeters * 3.28084 * 0.82
                val heightRange = formatWaveHeightRange(heightFeet)

                // The base rating depends only on swell period: 12 s is GOOD, 8 s is FAIR TO GOOD,
                // 6 s is FAIR, and anything under 5.5 s is POOR.
                val rating = when {
                    periodSec >= 11.0 -> "GOOD"
                    periodSec >= 7.5  -> "FAIR TO GOOD"
                    periodSec >= 5.5  -> "FAIR"
                    else -> "POOR"
                }

                val wind = fetchWind(spot.latitude, spot.longitude)
                // If the wind lookup fails, speed becomes 0 and direction empty. Neither onshore
                // nor offshore then matches, so the period-based rating stands.
                val windSpeedInt = wind?.first?.toIntOrNull() ?: 0
                val windDir = wind?.second ?: ""

                // Onshore and offshore are judged only by whether the cardinal label contains E or
                // W. None of the 16 labels contain both, so at most one flag is true.
                val isOnshore = windDir.contains("E")
                val isOffshore = windDir.contains("W")

                var finalRating = rating
                // Example: period 9 s gives FAIR TO GOOD. With 12 kts ESE it drops one step to
                // FAIR; with 16 kts E it becomes POOR regardless of period. Light offshore wind (8
                // kts or less, W in the label) only raises FAIR to FAIR TO GOOD.
                if (windSpeedInt >= 15 && isOnshore) {
                    finalRating = "POOR"
                } else if (windSpeedInt >= 10 && isOnshore) {
                    finalRating = when (rating) {
                        "GOOD" -> "FAIR TO GOOD"
                        "FAIR TO GOOD" -> "FAIR"
                        "FAIR" -> "POOR TO FAIR"
                        else -> "POOR"
                    }
                } else if (windSpeedInt <= 8 && isOffshore) {
                    if (rating == "FAIR") {
                        finalRating = "FAIR TO GOOD"
                    }
                }

                return SurfInfo(
                    spotName = spot.name,
                    spotId = spot.id,
                    surfHeight = heightRange,
                    surfUnit = "FT+",
                    surfRating = finalRating,
                    isObserved = false,
                    windSpeed = wind?.first ?: "",
                    windUnit = "kts",
                    windDirection = wind?.second ?: "",
                    source = "Marine Forecast",
                    reportUrl = spot.url,
                    lastUpdatedMillis = System.currentTimeMillis()
                )
            } else {
                // On a non-200 status the error stream is closed and the connection dropped before
                // falling through to return null.
                conn.errorStream?.close()
                conn.disconnect()
            }
        } catch (_: Exception) {}
        return null
    }

    /**
     * Requests current 10 m wind in knots (wind_speed_unit=kn) and returns a rounded speed string
     * paired with a 16-point compass label, or null on any failure.
     */
    private fun fetchWind(lat: Double, lon: Double): Pair<String, String>? {
        try {
            val urlStr = "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&current=wind_speed_10m,wind_direction_10m&wind_speed_unit=kn"
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.connect()
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                val json = JSONObject(body)
                val current = json.getJSONObject("current")
                val speed = current.optDouble("wind_speed_10m", 0.0)
                val deg = current.optDouble("wind_direction_10m", 0.0)
                // Math.rint rounds halves to the nearest even number, so 12.5 kts becomes "12" and
                // 13.5 becomes "14".
                val speedStr = Math.rint(speed).toInt().toString()
                val dirStr = degreesToCardinal(deg)
                return Pair(speedStr, dirStr)
            } else {
                conn.errorStream?.close()
                conn.disconnect()
            }
        } catch (_: Exception) {}
        return null
    }

    private fun degreesToCardinal(degrees: Double): String {
        val dirs = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
        // Normalises any angle into 0 to 360, including negatives, then offsets by half a 22.5°
        // sector before truncating. For example, 350° gives 15.56 + 0.5 = 16.06, which truncates
        // to 16, and 16 % 16 = 0 gives N. 100° gives 4.94, which gives E, and -10° is treated as
        // 350°.
        val index = (((degrees % 360) + 360) % 360 / 22.5 + 0.5).toInt() % 16
        return dirs[index]
    }

    /**
     * The buckets are checked in ascending order, so each upper bound is exclusive: 1.8 ft gives
     * "2-3". Above 7.8 ft the output is open-ended: 9.4 ft gives "9+".
     */
    private fun formatWaveHeightRange(feet: Double): String {
        if (feet < 1.0) return "0-1"
        if (feet < 1.8) return "1-2"
        if (feet < 2.8) return "2-3"
        if (feet < 3.8) return "3-4"
        if (feet < 4.8) return "4-5"
        if (feet < 6.2) return "5-6"
        if (feet < 7.8) return "6-8"
        return "${feet.roundToInt()}+"
    }

    /**
     * Tries three sources in order, each rejecting a zero position. First the weather service's
     * last coordinates, then the last known location from the GPS, network and passive providers,
     * then IP geolocation. Returns null when all of them fail.
     */
    private fun resolveCoordinates(): Pair<Double, Double>? {
        val lastCoords = weatherService.lastCoordinates
        // A pair of zeros is treated as no position; either coordinate being non-zero is accepted.
        if (lastCoords != null && (lastCoords.first != 0.0 || lastCoords.second != 0.0)) {
            return lastCoords
        }

        val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // The location manager is only queried when at least one location permission is granted.
        // Exceptions from a single provider are swallowed so the next provider is still tried.
        if (hasCoarse || hasFine) {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            if (locationManager != null) {
                val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                for (provider in providers) {
                    try {
                        @Suppress("MissingPermission")
                        val loc = locationManager.getLastKnownLocation(provider)
                        if (loc != null && (loc.latitude != 0.0 || loc.longitude != 0.0)) {
                            return loc.latitude to loc.longitude
                        }
                    } catch (_: Exception) {}
                }
            }
        }

        try {
            // Network lookup, used only after both the stored and the device locations are
            // unavailable. It runs on the IO dispatcher inherited from fetchSurfReport.
            val conn = URL("http://ip-api.com/json").openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.connect()
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                val json = JSONObject(body)
                if (json.optString("status") == "success") {
                    val lat = json.optDouble("lat", 0.0)
                    val lon = json.optDouble("lon", 0.0)
                    // Unlike the checks above, this one rejects a zero in either coordinate, so a
                    // location exactly on the equator or prime meridian falls through to null.
                    if (lat != 0.0 && lon != 0.0) return lat to lon
                }
            } else {
                conn.errorStream?.close()
                conn.disconnect()
            }
        } catch (_: Exception) {}

        return null
    }
}
