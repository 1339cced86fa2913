package org.velvador.launcher.service

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * HTTP client for the Wallpaper Color API.
 *
 * Endpoint   : Configurable via [endpointProvider] (query param `colors`)
 * Auth       : Optional API key via [tokenProvider] (Bearer + X-API-Key)
 *
 * The API searches wallpapers by the colors they contain; the distance metric
 * controls how color similarity is computed.
 */
class WallpaperApiService(
    private val endpointProvider: () -> String = { "" },
    private val tokenProvider: () -> String = { "" }
) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Converts a Compose Color to a 6-digit uppercase hex string, e.g. `#1E1E2E`. */
    private fun Color.to6Hex(): String {
        // toArgb packs alpha into the top byte; masking to the low 24 bits drops it so the format
        // always gives six digits, e.g. 0xFF1E1E2E becomes "#1E1E2E". Locale.US keeps the hex
        // digits ASCII.
        val argb = this.toArgb() and 0xFFFFFF
        return "#%06X".format(Locale.US, argb)
    }

    /**
     * Resolves an [VelvadorThemeDefinition] to a preset query name when its id or name matches
     * a known API preset. Returns the preset name and `true`, or the theme's colors as hex
     * and `false` for custom themes.
     */
    fun resolveThemeColorQuery(theme: VelvadorThemeDefinition): Pair<String, Boolean> {
        // Strip variant prefixes/suffixes so e.g. "nord-oled" matches the "nord" preset
        val normalizedId = theme.id.lowercase(Locale.ROOT).trim()
            .removePrefix("100-")
            .removeSuffix("-oled")
            .removeSuffix("-day")
            .removeSuffix("-high-contrast")
        // The first matching branch wins, and the name checks use contains, so any name containing
        // "gruvbox" maps to "gruvbox-dark". After normalization, an id such as "100-nord-oled"
        // becomes "nord".
        val matchedPreset = when {
            normalizedId == "nord" || theme.name.equals("nord", ignoreCase = true) -> "nord"
            normalizedId == "catppuccin-mocha" || normalizedId == "catppuccin" ||
                theme.name.contains("catppuccin mocha", ignoreCase = true) -> "catppuccin-mocha"
            normalizedId == "catppuccin-macchiato" ||
                theme.name.contains("catppuccin macchiato", ignoreCase = true) -> "catppuccin-macchiato"
            normalizedId == "dracula" || theme.name.equals("dracula", ignoreCase = true) -> "dracula"
            normalizedId == "gruvbox-dark" || normalizedId == "gruvbox" ||
                theme.name.contains("gruvbox", ignoreCase = true) -> "gruvbox-dark"
            normalizedId == "solarized-dark" || normalizedId == "solarized" ||
                theme.name.contains("solarized", ignoreCase = true) -> "solarized-dark"
            normalizedId == "tokyo-night" || normalizedId == "tokyonight" ||
                theme.name.contains("tokyo night", ignoreCase = true) -> "tokyo-night"
            normalizedId == "cyberpunk" || theme.name.contains("cyberpunk", ignoreCase = true) -> "cyberpunk"
            normalizedId == "one-dark" || normalizedId == "onedark" ||
                theme.name.contains("one dark", ignoreCase = true) -> "one-dark"
            else -> null
        }
        return if (matchedPreset != null) {
            matchedPreset to true
        } else {
            // distinct keeps first-seen order, so background always leads. If all five colors are
            // equal, the query is a single hex.
            val hexes = listOf(theme.colors.background, theme.colors.surface, theme.colors.primary, theme.colors.secondary, theme.colors.tertiary)
                .map { it.to6Hex() }
                .distinct()
            hexes.joinToString(",") to false
        }
    }

    /**
     * Queries the Wallpaper API for wallpapers whose palette matches [colorQuery].
     *
     * @param colorQuery preset name (e.g. `"nord"`) or comma-separated hex list.
     * @param tolerance  color distance tolerance (default 35).
     * @param distanceMetric distance metric, `"ciede2000"` by default.
     * @param category optional category filter; blank or `"all"` applies no filter.
     * @param resolution optional exact resolution filter.
     * @param purity     content purity filter (default `"sfw"`).
     * @param limit      max results per page (default 20).
     * @param offset     pagination offset (default 0).
     * @return [Result.success] with a list of [MatchedWallpaper] (may be empty), or
     *         [Result.failure] with a human-readable error.
     */
    suspend fun searchWallpapers(
        colorQuery: String,
        tolerance: Float = 35f,
        distanceMetric: String = "ciede2000",
        category: String? = null,
        resolution: String? = null,
        /** Content purity filter. Default is "sfw". */
        purity: String = "sfw",
        limit: Int = 20,
        offset: Int = 0
    ): Result<List<MatchedWallpaper>> = withContext(Dispatchers.IO) {
        try {
            var baseUrl = endpointProvider().trim().trimEnd('/')
            if (baseUrl.isBlank()) return@withContext Result.failure(IllegalStateException("No Wallpaper API endpoint configured"))
            if (!baseUrl.startsWith("http://", ignoreCase = true) && !baseUrl.startsWith("https://", ignoreCase = true)) {
                baseUrl = "https://$baseUrl"
            }
            val url = "$baseUrl/api/v1/search"
            // toHttpUrlOrNull returns null for an unparseable URL, which becomes a failure instead
            // of an exception.
            val httpUrl = url.toHttpUrlOrNull()?.newBuilder()
                ?: return@withContext Result.failure(IllegalArgumentException("Invalid endpoint: $baseUrl"))

            // addQueryParameter percent-encodes values, so the "#" in each hex is sent as %23
            // rather than starting a URL fragment.
            httpUrl.addQueryParameter("colors", colorQuery)
            httpUrl.addQueryParameter("tolerance", tolerance.toString())
            httpUrl.addQueryParameter("distance_metric", distanceMetric)
            httpUrl.addQueryParameter("purity", purity)
            httpUrl.addQueryParameter("limit", limit.toString())
            httpUrl.addQueryParameter("offset", offset.toString())
            // Category is lowercased, and "all" in any letter case sends no filter.
            if (!category.isNullOrBlank() && category.lowercase(Locale.ROOT) != "all") {
                httpUrl.addQueryParameter("category", category.lowercase(Locale.ROOT))
            }
            if (!resolution.isNullOrBlank()) {
                httpUrl.addQueryParameter("resolution", resolution)
            }

            val request = Request.Builder()
                .url(httpUrl.build())
                .header("Accept", "application/json")
                .header("User-Agent", "VelvadorLauncher/1.0")
                .apply {
                    // A pasted "Bearer " prefix of 7 characters is stripped and all inner
                    // whitespace is removed, so "Bearer ab cd" sends "abcd". A blank token sends
                    // neither auth header.
                    var token = tokenProvider().trim()
                    if (token.startsWith("Bearer ", ignoreCase = true)) {
                        token = token.substring(7).trim()
                    }
                    token = token.replace(Regex("\\s+"), "")

                    if (token.isNotBlank()) {
                        header("Authorization", "Bearer $token")
                        header("X-API-Key", token)
                    }
                }
                .build()

            // use closes the response on every return path. The body is read before the status
            // check so error responses can be parsed.
            client.newCall(request).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()

                // A JSON "detail" field is preferred for the error text. Any parse error is
                // swallowed, and the HTTP status message is used instead.
                if (!response.isSuccessful) {
                    var detailStr = ""
                    try {
                        if (bodyText.trimStart().startsWith("{")) {
                            val errJson = JSONObject(bodyText)
                            detailStr = errJson.optString("detail", "")
                        }
                    } catch (e: Exception) {}

                    val errMsg = if (detailStr.isNotBlank()) {
                        "HTTP ${response.code}: $detailStr"
                    } else {
                        "HTTP ${response.code}: ${response.message}"
                    }
                    return@withContext Result.failure(Exception(errMsg))
                }
                // A blank success body is a failure, while a body without "results" is a success
                // with an empty list.
                if (bodyText.isBlank()) return@withContext Result.failure(Exception("Empty response body"))

                // Malformed JSON throws here and is turned into a failure by the outer catch.
                val json = JSONObject(bodyText)
                val results = json.optJSONArray("results")
                    ?: return@withContext Result.success(emptyList())

                val wallpapers = mutableListOf<MatchedWallpaper>()
                for (i in 0 until results.length()) {
                    // A non-object element throws and fails the whole search, not just this item.
                    // The same applies to the colors entries below.
                    val item = results.getJSONObject(i)
                    val id = item.optString("id", "")
                    val path = item.optString("path", "")
                    
                    // Prefer the large thumbnail, then the small one, then the full path
                    val thumbsInfo = item.optJSONObject("thumbs")
                    // optString returns "" for a missing key, so takeIf falls through to the next
                    // choice.
                    val thumbUrl = thumbsInfo?.optString("large")?.takeIf { it.isNotBlank() }
                        ?: thumbsInfo?.optString("small")?.takeIf { it.isNotBlank() }
                        ?: path

                    val resStr = item.optString("resolution", "")
                    val catStr = item.optString("category", "general")
                    val purityStr = item.optString("purity", "sfw")
                    // isNull is true for both a missing key and a JSON null, so either gives a
                    // null score.
                    val distScore = if (item.isNull("distance_score")) null else item.optDouble("distance_score").toFloat()
                    val favorites = item.optInt("favorites", 0)
                    val views = item.optInt("views", 0)

                    val coloursArr = item.optJSONArray("colors")
                    val colors = mutableListOf<String>()
                    if (coloursArr != null) {
                        for (j in 0 until coloursArr.length()) {
                            val cObj = coloursArr.getJSONObject(j)
                            val hex = cObj.optString("hex", "")
                            if (hex.isNotBlank()) colors.add(hex)
                        }
                    }

                    // Items without an id or path are dropped, so a page can hold fewer than limit
                    // entries.
                    if (id.isNotBlank() && path.isNotBlank()) {
                        wallpapers.add(
                            MatchedWallpaper(
                                id = id,
                                fullUrl = path,
                                thumbUrl = thumbUrl,
                                resolution = resStr,
                                category = catStr,
                                purity = purityStr,
                                distanceScore = distScore,
                                colors = colors,
                                favorites = favorites,
                                views = views
                            )
                        )
                    }
                }

                Result.success(wallpapers)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    companion object {
        const val DEFAULT_ENDPOINT = ""
    }
}
