/*
 * Loads a JSON array of theme entries from the app's assets once and keeps them as raw records. It
 * turns an entry plus a style variant into a VelvadorThemeDefinition only when one is asked for.
 * Every public lookup first calls ensureLoaded, which parses the whole catalogue under a lock the
 * first time and tries again on the next call if parsing threw. Each lookup picks an entry, either
 * as the full list for a variant, by an encoded id or by a ranked free-text search, and hands it
 * to getOrParseTheme. getOrParseTheme resolves the colours and caches the result per slug and
 * requested variant. Callers obtain the single shared instance through getInstance.
 */
package org.velvador.launcher.theme

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject

/**
 * Extracts and maps the community themes and their style variants
 * (like Dark, OLED, Day Mode) from the bundled Velvador catalogue.
 */
class Velvador100ThemesRepository private constructor(private val context: Context) {

    /**
     * One catalogue object as read from JSON; variantsJson stays unparsed until a variant is
     * requested, and wallpaperUrl already holds the first wallpapers item when wallpaper_url is
     * blank or missing.
     */
    private data class RawThemeEntry(
        val index: Int,
        val name: String,
        val slug: String,
        val author: String,
        val category: String,
        val motif: String,
        val screenshot: String,
        val link: String,
        val tags: List<String>,
        val variantsJson: JSONObject,
        val wallpaperUrl: String = "",
        val wallpapers: List<String> = emptyList()
    )

    /**
     * Filled only inside ensureLoaded, and every public method reads it after that call; it stays
     * empty if loading threw.
     */
    private val rawEntries = mutableListOf<RawThemeEntry>()
    private var isLoaded = false

    // Cache for parsed themes to avoid recreation
    private val parsedThemeCache = mutableMapOf<String, VelvadorThemeDefinition>()

    /**
     * Double-checked: the unlocked test skips the lock once loading is done, and the second test
     * inside synchronized stops a thread that waited on the lock from appending the catalogue a
     * second time.
     */
    private fun ensureLoaded() {
        if (isLoaded) return
        synchronized(this) {
            if (isLoaded) return
            try {
                // Prefer the hub catalogue when it is bundled, otherwise use the 100 themes catalogue
                val filename = try {
                    val assetsList = context.assets.list("")
                    if (assetsList != null && assetsList.contains("velvador_hub_themes.json")) {
                        "velvador_hub_themes.json"
                    } else {
                        "velvador_100_themes.json"
                    }
                } catch (e: Exception) {
                    "velvador_100_themes.json"
                }

                // A missing file, malformed JSON, or an entry lacking index, name, slug or
                // variants throws here or in the loop, and control lands in the catch below.
                val input = context.assets.open(filename)
                val json = InputStreamReader(input, Charsets.UTF_8).use { it.readText() }
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val tagsArray = obj.optJSONArray("tags")
                    val tags = mutableListOf<String>()
                    if (tagsArray != null) {
                        for (j in 0 until tagsArray.length()) {
                            tags.add(tagsArray.getString(j))
                        }
                    }
                    val wallpapersArray = obj.optJSONArray("wallpapers")
                    val wallpapers = mutableListOf<String>()
                    if (wallpapersArray != null) {
                        for (j in 0 until wallpapersArray.length()) {
                            wallpapers.add(wallpapersArray.getString(j))
                        }
                    }
                    // An explicit wallpaper_url wins; a blank or absent one falls back to the
                    // first wallpapers entry, and otherwise to an empty string.
                    val wallpaperUrl = obj.optString("wallpaper_url", "").ifBlank {
                        wallpapers.firstOrNull() ?: ""
                    }
                    rawEntries.add(
                        RawThemeEntry(
                            index = obj.getInt("index"),
                            name = obj.getString("name"),
                            slug = obj.getString("slug"),
                            author = obj.optString("author", "Velvador"),
                            category = obj.optString("category", "Dark Theme"),
                            motif = obj.optString("motif", ""),
                            screenshot = obj.optString("screenshot", ""),
                            link = obj.optString("link", "https://themes.example/themes"),
                            tags = tags,
                            variantsJson = obj.getJSONObject("variants"),
                            wallpaperUrl = wallpaperUrl,
                            wallpapers = wallpapers
                        )
                    )
                }
                // Set only after every entry has parsed, so a partial load never counts as done.
                isLoaded = true
            } catch (e: Exception) {
                // Clearing drops the entries appended before the failure; isLoaded stays false, so
                // the next public call retries the whole load.
                rawEntries.clear()
                e.printStackTrace()
            }
        }
    }

    /**
     * Retrieves a list of all themes supporting a given style variant (dark, oled, day).
     */
    fun getThemesForVariant(variant: String = "dark"): List<VelvadorThemeDefinition> {
        ensureLoaded()
        // Entries come back in catalogue order, one definition per entry, even when an entry lacks
        // the requested variant, because getOrParseTheme falls back to another one.
        return rawEntries.map { entry ->
            getOrParseTheme(entry, variant)
        }
    }

    /**
     * Retrieves a specific theme by its ID.
     * Format:
     *   "100-[slug]" -> dark variant
     *   "100-[slug]-oled" -> oled variant
     *   "100-[slug]-day" -> Day Mode
     */
    fun getById(id: String): VelvadorThemeDefinition? {
        ensureLoaded()
        // For example, "100-Velvador-Ember-OLED " becomes "ember-oled" after lowercasing and
        // trimming, then removing "100-" and then "velvador-", in that order.
        var cleanId = id.lowercase().trim()
            .removePrefix("100-")
            .removePrefix("velvador-")

        var targetVariant = "dark"
        // Order matters: "x-day-high-contrast" also ends in "-high-contrast", so the longer suffix
        // is tested first and yields variant "day-high-contrast" with slug "x". Only one suffix is
        // stripped, and an id with none keeps the dark variant.
        val variantsToCheck = listOf("oled", "day-high-contrast", "high-contrast", "day")
        for (v in variantsToCheck) {
            if (cleanId.endsWith("-$v")) {
                targetVariant = v
                cleanId = cleanId.removeSuffix("-$v")
                break
            }
        }

        // The slug comparison here ignores case, while the alias lookup below compares the slug
        // exactly against a lowercase literal.
        var entry = rawEntries.find { it.slug.equals(cleanId, ignoreCase = true) }
        if (entry == null) {
            // Handle potential naming differences (e.g., "rose-pine" vs "rose-pine-dark")
            val altId = when (cleanId) {
                "rose-pine" -> "rose-pine-dark"
                "rose-pine-dark" -> "rose-pine"
                else -> null
            }
            if (altId != null) {
                entry = rawEntries.find { it.slug == altId }
            }
        }

        if (entry == null) return null

        return getOrParseTheme(entry, targetVariant)
    }

    /**
     * Attempts to locate a theme by matching user search term or nickname.
     * Supports exact slugs, exact names, specific index, or contains matches.
     */
    fun findTheme(query: String, preferredVariant: String = "dark"): VelvadorThemeDefinition? {
        ensureLoaded()
        // Besides both id prefixes, a leading "#" is stripped, so "#07" and "7" both reach the
        // index check as 7.
        val cleanQuery = query.trim().lowercase()
            .removePrefix("100-")
            .removePrefix("velvador-")
            .removePrefix("#")

        // Is it an index number?
        val indexNumber = cleanQuery.toIntOrNull()
        // A number that matches no index is not rejected; it drops through to the text stages,
        // where "42" could still hit a slug, name or tag containing it.
        if (indexNumber != null) {
            val match = rawEntries.find { it.index == indexNumber }
            if (match != null) {
                return getOrParseTheme(match, preferredVariant)
            }
        }

        // Is it an exact slug match?
        val slugMatch = rawEntries.find { it.slug.equals(cleanQuery, ignoreCase = true) }
        if (slugMatch != null) {
            return getOrParseTheme(slugMatch, preferredVariant)
        }

        // Is it an exact name match?
        val nameMatch = rawEntries.find { it.name.equals(cleanQuery, ignoreCase = true) }
        if (nameMatch != null) {
            return getOrParseTheme(nameMatch, preferredVariant)
        }

        // Does a theme slug or name start with the query?
        val startsWithMatch = rawEntries.find {
            // At each stage the first entry in catalogue order wins, so ties go to file position
            // rather than closeness of match. An empty query stops here with the first entry,
            // since every string starts with an empty one.
            it.slug.startsWith(cleanQuery, ignoreCase = true) ||
            it.name.startsWith(cleanQuery, ignoreCase = true)
        }
        if (startsWithMatch != null) {
            return getOrParseTheme(startsWithMatch, preferredVariant)
        }

        // Does slug, name, tags, motif, or author contain the clean query?
        val containsMatch = rawEntries.find { entry ->
            entry.slug.contains(cleanQuery, ignoreCase = true) ||
            entry.name.contains(cleanQuery, ignoreCase = true) ||
            entry.author.contains(cleanQuery, ignoreCase = true) ||
            entry.motif.contains(cleanQuery, ignoreCase = true) ||
            entry.tags.any { it.contains(cleanQuery, ignoreCase = true) }
        }
        if (containsMatch != null) {
            return getOrParseTheme(containsMatch, preferredVariant)
        }

        return null
    }

    private fun getOrParseTheme(entry: RawThemeEntry, variant: String): VelvadorThemeDefinition {
        // Keyed by the requested variant, not the one resolved below, so asking for "day" on a
        // theme with only dark colours caches and labels a separate "-day" definition built from
        // the dark colours.
        val cacheKey = "${entry.slug}:$variant"
        val cached = parsedThemeCache[cacheKey]
        if (cached != null) return cached

        // Get the requested variant colors, or fallback to dark, or fallback to any
        val variantObj = when {
            // Fallback order is the requested key, then "dark", then the first key the variants
            // object yields; a variants object with no keys throws here.
            entry.variantsJson.has(variant) -> entry.variantsJson.getJSONObject(variant)
            entry.variantsJson.has("dark") -> entry.variantsJson.getJSONObject("dark")
            else -> entry.variantsJson.getJSONObject(entry.variantsJson.keys().next())
        }

        // Extracts raw colors from the variant JSON, with safe defaults
        val bg = parseColorHex(variantObj.getString("bg"), "#12121C")
        // When surface or dark_bg is absent, the bg string is reused, so those colours equal bg
        // unless bg fails to parse. bg, fg, muted, accent and sel are read with getString, which
        // throws when the key is absent. The fallback strings apply only to values that are
        // present but unparseable.
        val surface = parseColorHex(variantObj.optString("surface", variantObj.getString("bg")), "#1A1A28")
        val darkBg = parseColorHex(variantObj.optString("dark_bg", variantObj.getString("bg")), "#0F0F18")
        val fg = parseColorHex(variantObj.getString("fg"), "#E0E0E0")
        val muted = parseColorHex(variantObj.getString("muted"), "#666688")
        val accent = parseColorHex(variantObj.getString("accent"), "#FF2BD6")
        val selection = parseColorHex(variantObj.getString("sel"), "#333355")

        // Medium range accent colors with fallbacks
        val red = parseColorHex(variantObj.optString("red", "#FF2E63"), "#FF2E63")
        val green = parseColorHex(variantObj.optString("green", "#2BFF88"), "#2BFF88")
        val yellow = parseColorHex(variantObj.optString("yellow", "#FFE600"), "#FFE600")
        val cyan = parseColorHex(variantObj.optString("cyan", "#00F0FF"), "#00F0FF")
        val blue = parseColorHex(variantObj.optString("blue", "#3D7BFF"), "#3D7BFF")
        val magenta = parseColorHex(variantObj.optString("magenta", "#FF2BD6"), "#FF2BD6")

        // These arguments are positional, so their order must match the VelvadorColors constructor.
        // Accent is passed three times and selection twice.
        val colors = VelvadorColors(
            bg,
            surface,
            darkBg,
            fg,
            muted,
            accent,
            cyan,
            magenta,
            selection,
            accent,
            red,
            green,
            yellow,
            blue,
            accent,
            selection
        )

        // Only "oled" gets near-opaque panels at alpha 0.95; every other variant, including
        // unknown names, gets 0.72.
        val style = when (variant) {
            "oled" -> VelvadorStyle(
                cornerRadiusDp = 1,
                windowGapDp = 6,
                panelAlpha = 0.95f,
                enableAcrylicBlur = true,
                borderWidthDp = 1
            )
            else -> VelvadorStyle(
                cornerRadiusDp = 1,
                windowGapDp = 6,
                panelAlpha = 0.72f,
                enableAcrylicBlur = true,
                borderWidthDp = 1
            )
        }

        val terminalStyle = TerminalStyle(promptPrefix = "\u276f ", asciiArtType = "arch")

        // Mirrors getById's parsing: dark gets no suffix, so "100-ember" and "100-ember-oled"
        // resolve back to the same slug and variant.
        val themeId = if (variant == "dark") "100-${entry.slug}" else "100-${entry.slug}-$variant"
        // Just the theme name without author credits
        val variantLabel = if (variant == "dark") {
            entry.name
        } else {
            "${entry.name} (${variant.uppercase()})"
        }

        val motifInsight = if (entry.motif.isNotBlank()) " [${entry.motif}]" else ""
        // Zero-pads to two digits: index 7 gives "07", while index 123 stays "123". With variant
        // oled, name Ember and author Velvador, the description reads "#07 Ember (OLED) · by
        // Velvador".
        val paddedIndex = String.format("%02d", entry.index)
        val authorCredited = "#$paddedIndex $variantLabel \u00b7 by ${entry.author}"

        val themeDef = VelvadorThemeDefinition(
            id = themeId,
            name = variantLabel,
            description = authorCredited,
            colors = colors,
            style = style,
            terminalStyle = terminalStyle,
            isExtended = true,
            motif = entry.motif,
            index = entry.index,
            variant = variant,
            author = entry.author,
            link = entry.link,
            wallpaperUrl = entry.wallpaperUrl,
            wallpapers = entry.wallpapers
        )

        // Later calls with the same slug and requested variant return this same instance.
        parsedThemeCache[cacheKey] = themeDef
        return themeDef
    }

    /**
     * The input is trimmed before parsing, but the fallback is not. The fallback's own parse sits
     * outside the try.
     */
    private fun parseColorHex(hexStr: String, fallback: String): Color {
        return try {
            val cleanHex = hexStr.trim()
            Color(AndroidColor.parseColor(cleanHex))
        } catch (e: Exception) {
            Color(AndroidColor.parseColor(fallback))
        }
    }

    companion object {
        @Volatile
        private var instance: Velvador100ThemesRepository? = null

        fun getInstance(context: Context): Velvador100ThemesRepository {
            return instance ?: synchronized(this) {
                instance ?: Velvador100ThemesRepository(context.applicationContext).also { instance = it }
            }
        }
    }
}
