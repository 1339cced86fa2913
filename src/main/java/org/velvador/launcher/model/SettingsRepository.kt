/*
 * Persists the launcher's UserSettings in one private SharedPreferences file, with each field
 * under its own key. loadSettings reads every key with a default and falls back to a default
 * constant when a stored enum name is unknown; saveSettings writes every field back through one
 * editor. The mutating helpers for shortcuts, pinning and workspace exclusions each load the
 * settings, copy them with one change and save them, so they rely on loadSettings and saveSettings
 * agreeing on every key. Shortcuts, pins and exclusions are stored as JSON strings (pins also as a
 * string set), and two initialization flags and per-package launch counters sit in the same file
 * outside UserSettings.
 */
package org.velvador.launcher.model

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings repository that stores and loads user preferences (Super key, AI assistant settings,
 * app shortcuts, sorting/pinning and workspace preferences) in SharedPreferences.
 */
class SettingsRepository(context: Context) {
    /**
     * All reads and writes in this class, including the initialization flags and launch counters,
     * go through this single file, so every key name must stay unique within it.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("velvador_user_settings", Context.MODE_PRIVATE)

    /**
     * These strings are the on-disk key names; renaming one makes loadSettings fall back to its
     * default for values saved under the old name.
     */
    companion object {
        private const val KEY_SUPER_KEY = "super_key"
        private const val KEY_AI_PROVIDER = "ai_provider"
        private const val KEY_AI_ENDPOINT = "ai_endpoint"
        private const val KEY_AI_MODEL = "ai_model"
        private const val KEY_AI_API_KEY = "ai_api_key"
        private const val KEY_ROCKET_USER_ID = "rocket_user_id"
        private const val KEY_ROCKET_PREFIX = "rocket_prefix"
        // Pins are written under both of these keys on every save, and loadSettings returns the
        // union of the two, so a package counts as pinned if either copy lists it.
        private const val KEY_PINNED_PACKAGES = "pinned_packages"
        private const val KEY_PINNED_PACKAGES_JSON = "pinned_packages_json"
        private const val KEY_CUSTOM_SHORTCUTS = "custom_shortcuts"
        private const val KEY_USAGE_SORT = "usage_sort"
        private const val KEY_FIRST_RUN_DONE = "first_run_done"
        private const val KEY_SCRIM_ALPHA = "scrim_alpha"
        private const val KEY_WALLPAPER_SCALE_MODE = "wallpaper_scale_mode"
        private const val KEY_SHOW_ASCII = "show_ascii"
        private const val KEY_CLOCK_STYLE = "clock_style"
        private const val KEY_SELECTED_ICON_PACK = "selected_icon_pack"
        private const val KEY_WEATHER_CITY = "weather_city"
        private const val KEY_USE_FAHRENHEIT = "use_fahrenheit"
        private const val KEY_SHOW_WEATHER = "show_weather"
        private const val KEY_SHOW_SURF_REPORT = "show_surf_report"
        private const val KEY_SURF_SPOT_OVERRIDE = "surf_spot_override"
        private const val KEY_CLOCK_SUB_WIDGET = "clock_sub_widget"
        private const val KEY_NEWS_FEED_URL = "news_feed_url"
        private const val KEY_NEWS_FEED_NAME = "news_feed_name"
        private const val KEY_CUSTOM_NEWS_FEEDS = "custom_news_feeds"
        private const val KEY_MIXED_FEED_URLS = "mixed_feed_urls"
        private const val KEY_LIKED_ARTICLE_IDS = "liked_article_ids"
        private const val KEY_DISLIKED_ARTICLE_IDS = "disliked_article_ids"
        private const val KEY_LIKED_SOURCES = "liked_sources"
        private const val KEY_DISLIKED_SOURCES = "disliked_sources"
        private const val KEY_LIKED_KEYWORDS = "liked_keywords"
        private const val KEY_DISLIKED_KEYWORDS = "disliked_keywords"
        private const val KEY_WORKSPACE_EXCLUDED = "workspace_excluded_packages"
        // These two flags are never part of UserSettings; only the has/initialize methods below
        // read or write them, directly through prefs.
        private const val KEY_PINNED_INITIALIZED = "pinned_packages_initialized"
        private const val KEY_SHORTCUTS_INITIALIZED = "shortcuts_initialized"
        private const val KEY_HIDE_SYSTEM_STATUS_BAR = "hide_system_status_bar"
        private const val KEY_CAMERA_NOTCH_BRIDGE = "camera_notch_bridge"
        private const val KEY_CAMERA_NOTCH_LOCATION = "camera_notch_location"
        private const val KEY_CAMERA_NOTCH_OFFSET_X = "camera_notch_offset_x"
        private const val KEY_CAMERA_NOTCH_OFFSET_Y = "camera_notch_offset_y"
        private const val KEY_CAMERA_NOTCH_RADIUS_OFFSET = "camera_notch_radius_offset"
        private const val KEY_NOTCH_NOTIFICATION_ANIMATION = "notch_notification_animation"
        private const val KEY_NOTCH_CHARGING_ANIMATION = "notch_charging_animation"
        private const val KEY_NOTCH_THERMAL_WARNING = "notch_thermal_warning"
        private const val KEY_SEARCH_BAR_PLACEMENT = "search_bar_placement"
        private const val KEY_AUTO_HIDE_SEARCH_BAR = "auto_hide_search_bar"
        private const val KEY_WALLPAPER_API_ENDPOINT = "wallpaper_api_endpoint"
        private const val KEY_WALLPAPER_API_TOKEN = "wallpaper_api_token"
        private const val KEY_CAROUSEL_STYLE = "carousel_style"
        private const val KEY_ROLODEX_SCROLL_MODE = "rolodex_scroll_mode"
        private const val KEY_ROLODEX_COLUMNS = "rolodex_columns"
    }

    /**
     * Loads the fully configured UserSettings dataclass from persistent storage.
     */
    fun loadSettings(): UserSettings {
        // The elvis fallback covers a null return from getString even though a default is passed;
        // a name that is not a SuperKeyOption constant is caught below and becomes ALT.
        val superKeyName = prefs.getString(KEY_SUPER_KEY, SuperKeyOption.ALT.name) ?: SuperKeyOption.ALT.name
        val superKeyOpt = try {
            SuperKeyOption.valueOf(superKeyName)
        } catch (e: Exception) {
            SuperKeyOption.ALT
        }

        val aiProviderName = prefs.getString(KEY_AI_PROVIDER, AiModelProvider.OFFLINE.name) ?: AiModelProvider.OFFLINE.name
        val aiProvider = try {
            AiModelProvider.valueOf(aiProviderName)
        } catch (e: Exception) {
            AiModelProvider.OFFLINE
        }
        // Endpoint and model defaults come from whichever provider was resolved above, so an
        // unknown provider name also yields the OFFLINE provider's endpoint and model.
        val aiEndpoint = prefs.getString(KEY_AI_ENDPOINT, aiProvider.defaultEndpoint) ?: aiProvider.defaultEndpoint
        val aiModel = prefs.getString(KEY_AI_MODEL, aiProvider.defaultModel) ?: aiProvider.defaultModel
        // A blank stored key falls back to the provider's default key
        val aiKey = (prefs.getString(KEY_AI_API_KEY, "") ?: "").ifBlank { aiProvider.defaultKey }

        val rocketUserId = prefs.getString(KEY_ROCKET_USER_ID, "") ?: ""
        val rocketPrefix = prefs.getString(KEY_ROCKET_PREFIX, "") ?: ""

        // Reads the string-set copy of the pins; a missing key gives an empty set rather than
        // null.
        val pinnedSetLegacy = prefs.getStringSet(KEY_PINNED_PACKAGES, null) ?: emptySet<String>()
        val pinnedJsonStored = prefs.getString(KEY_PINNED_PACKAGES_JSON, null)
        // A blank or missing JSON copy skips parsing; a malformed one yields whatever entries
        // parsed before the error.
        val pinnedSetNew = if (pinnedJsonStored != null && pinnedJsonStored.isNotBlank()) {
            parsePinnedPackagesJson(pinnedJsonStored)
        } else {
            emptySet()
        }
        // Set union removes duplicates, e.g. legacy {a, b} and JSON {b, c} merge into {a, b, c}.
        val mergedPinned = pinnedSetLegacy + pinnedSetNew

        val usageSort = prefs.getBoolean(KEY_USAGE_SORT, false)
        val firstRunDone = prefs.getBoolean(KEY_FIRST_RUN_DONE, false)
        // Read as a float; the value is passed through without range checks, so whatever
        // saveSettings last wrote is returned.
        val scrimAlpha = prefs.getFloat(KEY_SCRIM_ALPHA, 0.25f)

        val scaleModeStr = prefs.getString(KEY_WALLPAPER_SCALE_MODE, WallpaperScaleMode.FILL.name) ?: WallpaperScaleMode.FILL.name
        val scaleMode = try {
            WallpaperScaleMode.valueOf(scaleModeStr)
        } catch (e: Exception) {
            WallpaperScaleMode.FILL
        }

        val showAsciiHero = prefs.getBoolean(KEY_SHOW_ASCII, true)
        
        val clockStyleName = prefs.getString(KEY_CLOCK_STYLE, ClockStyle.BOXED.name) ?: ClockStyle.BOXED.name
        // The stored names TTY and TERMINAL map to BOXED explicitly; any other name goes through
        // valueOf and falls back to BOXED when it is not a ClockStyle constant.
        val clockStyle = when (clockStyleName) {
            "TTY", "TERMINAL" -> ClockStyle.BOXED
            else -> {
                try {
                    ClockStyle.valueOf(clockStyleName)
                } catch (e: Exception) {
                    ClockStyle.BOXED
                }
            }
        }
        
        val selectedIconPack = prefs.getString(KEY_SELECTED_ICON_PACK, "") ?: ""
        val weatherCity = prefs.getString(KEY_WEATHER_CITY, "") ?: ""
        val useFahrenheit = prefs.getBoolean(KEY_USE_FAHRENHEIT, false)
        val showWeather = prefs.getBoolean(KEY_SHOW_WEATHER, true)
        val showSurfReport = prefs.getBoolean(KEY_SHOW_SURF_REPORT, true)
        val surfSpotOverride = prefs.getString(KEY_SURF_SPOT_OVERRIDE, "") ?: ""
        // Three cases: a valid stored name is used as is, an invalid stored name becomes SURF, and
        // no stored value at all derives the widget from showSurfReport (true gives SURF, false
        // gives NONE). Once saveSettings runs the key always exists, so the derivation only
        // applies before the first save.
        val clockSubWidget = prefs.getString(KEY_CLOCK_SUB_WIDGET, null)?.let {
            try { ClockSubWidget.valueOf(it) } catch (e: Exception) { ClockSubWidget.SURF }
        } ?: (if (showSurfReport) ClockSubWidget.SURF else ClockSubWidget.NONE)
        
        // A missing key parses as the empty object, giving an empty shortcut map.
        val shortcutsJson = prefs.getString(KEY_CUSTOM_SHORTCUTS, "{}") ?: "{}"
        val parsedShortcuts = parseShortcutsJson(shortcutsJson)
        
        val newsFeedUrl = prefs.getString(KEY_NEWS_FEED_URL, "https://techcrunch.com/feed/") ?: "https://techcrunch.com/feed/"
        val newsFeedName = prefs.getString(KEY_NEWS_FEED_NAME, "TechCrunch") ?: "TechCrunch"
        
        // News aggregation and feedback settings
        val customNewsFeedsJson = prefs.getString(KEY_CUSTOM_NEWS_FEEDS, "[]") ?: "[]"
        // If the key was never written, the curated default set is used; an explicitly saved empty
        // set is returned as empty.
        val mixedFeedUrls = prefs.getStringSet(KEY_MIXED_FEED_URLS, CuratedTechFeeds.defaultMixedFeedUrls) ?: CuratedTechFeeds.defaultMixedFeedUrls
        val likedArticleIds = prefs.getStringSet(KEY_LIKED_ARTICLE_IDS, emptySet()) ?: emptySet()
        val dislikedArticleIds = prefs.getStringSet(KEY_DISLIKED_ARTICLE_IDS, emptySet()) ?: emptySet()
        val likedSources = prefs.getStringSet(KEY_LIKED_SOURCES, emptySet()) ?: emptySet()
        val dislikedSources = prefs.getStringSet(KEY_DISLIKED_SOURCES, emptySet()) ?: emptySet()
        val likedKeywords = prefs.getStringSet(KEY_LIKED_KEYWORDS, emptySet()) ?: emptySet()
        val dislikedKeywords = prefs.getStringSet(KEY_DISLIKED_KEYWORDS, emptySet()) ?: emptySet()
        
        // Missing or malformed JSON gives an empty or partial map of workspace index to excluded
        // packages.
        val workspaceExcludedJson = prefs.getString(KEY_WORKSPACE_EXCLUDED, "{}") ?: "{}"
        val parsedWorkspaceExcluded = parseWorkspaceExcludedJson(workspaceExcludedJson)

        // The returned feed name is replaced when the URL is the curated_mix marker or the stored
        // name contains "curated" in any case, e.g. "My Curated Picks" becomes "Curated News".
        // saveSettings then writes that replaced name back.
        val displayName = if (newsFeedUrl == "curated_mix" || newsFeedName.contains("curated", ignoreCase = true)) {
            "Curated News"
        } else {
            newsFeedName
        }

        val hideSystemStatusBar = prefs.getBoolean(KEY_HIDE_SYSTEM_STATUS_BAR, true)
        val cameraNotchBridge = prefs.getBoolean(KEY_CAMERA_NOTCH_BRIDGE, true)
        val cameraNotchLocationName = prefs.getString(KEY_CAMERA_NOTCH_LOCATION, CameraNotchLocation.AUTO.name) ?: CameraNotchLocation.AUTO.name
        val cameraNotchLocation = try {
            CameraNotchLocation.valueOf(cameraNotchLocationName)
        } catch (e: Exception) {
            CameraNotchLocation.AUTO
        }
        // Notch offsets default to 0 and are returned without clamping.
        val cameraNotchOffsetX = prefs.getInt(KEY_CAMERA_NOTCH_OFFSET_X, 0)
        val cameraNotchOffsetY = prefs.getInt(KEY_CAMERA_NOTCH_OFFSET_Y, 0)
        val cameraNotchRadiusOffset = prefs.getInt(KEY_CAMERA_NOTCH_RADIUS_OFFSET, 0)

        val notchNotificationAnimation = prefs.getBoolean(KEY_NOTCH_NOTIFICATION_ANIMATION, true)
        val notchChargingAnimation = prefs.getBoolean(KEY_NOTCH_CHARGING_ANIMATION, true)
        val notchThermalWarning = prefs.getBoolean(KEY_NOTCH_THERMAL_WARNING, true)

        val searchBarPlacementName = prefs.getString(KEY_SEARCH_BAR_PLACEMENT, SearchBarPlacement.AUTO.name) ?: SearchBarPlacement.AUTO.name
        val searchBarPlacement = try {
            SearchBarPlacement.valueOf(searchBarPlacementName)
        } catch (e: Exception) {
            SearchBarPlacement.AUTO
        }
        val autoHideSearchBar = prefs.getBoolean(KEY_AUTO_HIDE_SEARCH_BAR, true)
        val wallpaperApiEndpoint = prefs.getString(KEY_WALLPAPER_API_ENDPOINT, "") ?: ""
        val wallpaperApiToken = prefs.getString(KEY_WALLPAPER_API_TOKEN, "") ?: ""

        val carouselStyleName = prefs.getString(KEY_CAROUSEL_STYLE, CarouselStyle.AUTO.name) ?: CarouselStyle.AUTO.name
        val carouselStyle = try {
            CarouselStyle.valueOf(carouselStyleName)
        } catch (e: Exception) {
            CarouselStyle.AUTO
        }

        val rolodexScrollModeName = prefs.getString(KEY_ROLODEX_SCROLL_MODE, RolodexScrollMode.FREE_2D.name) ?: RolodexScrollMode.FREE_2D.name
        val rolodexScrollMode = try {
            RolodexScrollMode.valueOf(rolodexScrollModeName)
        } catch (e: Exception) {
            RolodexScrollMode.FREE_2D
        }
        // Clamped on read only: a stored 7 returns 5, a stored 1 returns 3, and 4 passes through.
        // saveSettings writes the raw value, so an out-of-range number stays on disk.
        val rolodexColumns = prefs.getInt(KEY_ROLODEX_COLUMNS, 3).coerceIn(3, 5)

        // Named arguments tie each local to its UserSettings field; adding a field means adding a
        // read here and a matching put in saveSettings.
        return UserSettings(
            superKey = superKeyOpt,
            aiProvider = aiProvider,
            aiEndpoint = aiEndpoint,
            aiModel = aiModel,
            aiApiKey = aiKey,
            rocketChatUserId = rocketUserId,
            rocketChatPrefix = rocketPrefix,
            pinnedPackages = mergedPinned,
            customAppShortcuts = parsedShortcuts,
            useUsageHistorySorting = usageSort,
            isFirstRunDone = firstRunDone,
            wallpaperScrimAlpha = scrimAlpha,
            wallpaperScaleMode = scaleMode,
            showAsciiHero = showAsciiHero,
            clockStyle = clockStyle,
            selectedIconPack = selectedIconPack,
            weatherCity = weatherCity,
            useFahrenheit = useFahrenheit,
            showWeather = showWeather,
            showSurfReport = showSurfReport,
            surfSpotOverride = surfSpotOverride,
            clockSubWidget = clockSubWidget,
            selectedNewsFeedUrl = newsFeedUrl,
            selectedNewsFeedName = displayName,
            customNewsFeedsJson = customNewsFeedsJson,
            mixedFeedUrls = mixedFeedUrls,
            likedArticleIds = likedArticleIds,
            dislikedArticleIds = dislikedArticleIds,
            likedSources = likedSources,
            dislikedSources = dislikedSources,
            likedKeywords = likedKeywords,
            dislikedKeywords = dislikedKeywords,
            workspaceExcludedPackages = parsedWorkspaceExcluded,
            hideSystemStatusBar = hideSystemStatusBar,
            cameraNotchBridge = cameraNotchBridge,
            cameraNotchLocation = cameraNotchLocation,
            cameraNotchOffsetX = cameraNotchOffsetX,
            cameraNotchOffsetY = cameraNotchOffsetY,
            cameraNotchRadiusOffset = cameraNotchRadiusOffset,
            notchNotificationAnimation = notchNotificationAnimation,
            notchChargingAnimation = notchChargingAnimation,
            notchThermalWarning = notchThermalWarning,
            searchBarPlacement = searchBarPlacement,
            autoHideSearchBar = autoHideSearchBar,
            wallpaperApiEndpoint = wallpaperApiEndpoint,
            wallpaperApiToken = wallpaperApiToken,
            carouselStyle = carouselStyle,
            rolodexScrollMode = rolodexScrollMode,
            rolodexColumns = rolodexColumns
        )
    }

    /**
     * Persists updated settings configuration to disk.
     */
    fun saveSettings(settings: UserSettings) {
        // Every field is written on every call, so this replaces the whole stored state with the
        // given object rather than merging into it. apply() updates the in-memory preferences at
        // once and writes to disk in the background, so a loadSettings call right after sees the
        // new values in the same process.
        prefs.edit()
            .putString(KEY_SUPER_KEY, settings.superKey.name)
            .putString(KEY_AI_PROVIDER, settings.aiProvider.name)
            .putString(KEY_AI_ENDPOINT, settings.aiEndpoint)
            .putString(KEY_AI_MODEL, settings.aiModel)
            .putString(KEY_AI_API_KEY, settings.aiApiKey)
            .putString(KEY_ROCKET_USER_ID, settings.rocketChatUserId)
            .putString(KEY_ROCKET_PREFIX, settings.rocketChatPrefix)
            .putStringSet(KEY_PINNED_PACKAGES, settings.pinnedPackages.toSet())
            .putString(KEY_PINNED_PACKAGES_JSON, encodePinnedPackagesJson(settings.pinnedPackages))
            .putString(KEY_CUSTOM_SHORTCUTS, encodeShortcutsJson(settings.customAppShortcuts))
            .putBoolean(KEY_USAGE_SORT, settings.useUsageHistorySorting)
            .putBoolean(KEY_FIRST_RUN_DONE, settings.isFirstRunDone)
            .putFloat(KEY_SCRIM_ALPHA, settings.wallpaperScrimAlpha)
            .putString(KEY_WALLPAPER_SCALE_MODE, settings.wallpaperScaleMode.name)
            .putBoolean(KEY_SHOW_ASCII, settings.showAsciiHero)
            .putString(KEY_CLOCK_STYLE, settings.clockStyle.name)
            .putString(KEY_SELECTED_ICON_PACK, settings.selectedIconPack)
            .putString(KEY_WEATHER_CITY, settings.weatherCity)
            .putBoolean(KEY_USE_FAHRENHEIT, settings.useFahrenheit)
            .putBoolean(KEY_SHOW_WEATHER, settings.showWeather)
            .putBoolean(KEY_SHOW_SURF_REPORT, settings.showSurfReport)
            .putString(KEY_SURF_SPOT_OVERRIDE, settings.surfSpotOverride)
            .putString(KEY_CLOCK_SUB_WIDGET, settings.clockSubWidget.name)
            .putString(KEY_NEWS_FEED_URL, settings.selectedNewsFeedUrl)
            .putString(KEY_NEWS_FEED_NAME, settings.selectedNewsFeedName)
            .putString(KEY_CUSTOM_NEWS_FEEDS, settings.customNewsFeedsJson)
            .putStringSet(KEY_MIXED_FEED_URLS, settings.mixedFeedUrls)
            .putStringSet(KEY_LIKED_ARTICLE_IDS, settings.likedArticleIds)
            .putStringSet(KEY_DISLIKED_ARTICLE_IDS, settings.dislikedArticleIds)
            .putStringSet(KEY_LIKED_SOURCES, settings.likedSources)
            .putStringSet(KEY_DISLIKED_SOURCES, settings.dislikedSources)
            .putStringSet(KEY_LIKED_KEYWORDS, settings.likedKeywords)
            .putStringSet(KEY_DISLIKED_KEYWORDS, settings.dislikedKeywords)
            .putString(KEY_WORKSPACE_EXCLUDED, encodeWorkspaceExcludedJson(settings.workspaceExcludedPackages))
            .putBoolean(KEY_HIDE_SYSTEM_STATUS_BAR, settings.hideSystemStatusBar)
            .putBoolean(KEY_CAMERA_NOTCH_BRIDGE, settings.cameraNotchBridge)
            .putString(KEY_CAMERA_NOTCH_LOCATION, settings.cameraNotchLocation.name)
            .putInt(KEY_CAMERA_NOTCH_OFFSET_X, settings.cameraNotchOffsetX)
            .putInt(KEY_CAMERA_NOTCH_OFFSET_Y, settings.cameraNotchOffsetY)
            .putInt(KEY_CAMERA_NOTCH_RADIUS_OFFSET, settings.cameraNotchRadiusOffset)
            .putBoolean(KEY_NOTCH_NOTIFICATION_ANIMATION, settings.notchNotificationAnimation)
            .putBoolean(KEY_NOTCH_CHARGING_ANIMATION, settings.notchChargingAnimation)
            .putBoolean(KEY_NOTCH_THERMAL_WARNING, settings.notchThermalWarning)
            .putString(KEY_SEARCH_BAR_PLACEMENT, settings.searchBarPlacement.name)
            .putBoolean(KEY_AUTO_HIDE_SEARCH_BAR, settings.autoHideSearchBar)
            .putString(KEY_WALLPAPER_API_ENDPOINT, settings.wallpaperApiEndpoint)
            .putString(KEY_WALLPAPER_API_TOKEN, settings.wallpaperApiToken)
            .putString(KEY_CAROUSEL_STYLE, settings.carouselStyle.name)
            .putString(KEY_ROLODEX_SCROLL_MODE, settings.rolodexScrollMode.name)
            .putInt(KEY_ROLODEX_COLUMNS, settings.rolodexColumns)
            .apply()
    }

    /**
     * Maps a single application package name to a custom keyboard shortcut (e.g. Super + key).
     * Automatically cleans conflicting keys mapped to other packages.
     */
    fun assignShortcut(packageName: String, keyChar: String) {
        // Works on a fresh load, so changes saved earlier through other methods are kept when the
        // full settings are written back.
        val settings = loadSettings()
        val currentMap = settings.customAppShortcuts.toMutableMap()
        
        // A blank key unbinds the package; it does not touch any other mapping.
        if (keyChar.isBlank()) {
            currentMap.remove(packageName)
        } else {
            // Keys are trimmed and uppercased with Locale.ROOT so matching does not depend on the
            // device language, e.g. " q " is stored as "Q".
            val cleanedKey = keyChar.trim().uppercase(Locale.ROOT)
            // Detach the key character from other packages to avoid conflicts
            val conflictKeys = currentMap.filter { it.value.equals(cleanedKey, ignoreCase = true) && it.key != packageName }.keys
            conflictKeys.forEach { currentMap.remove(it) }
            // Assign the key binding
            currentMap[packageName] = cleanedKey
        }
        
        saveSettings(settings.copy(customAppShortcuts = currentMap))
    }

    /**
     * Checks if the default shortcuts have been populated previously.
     * Users who already have custom shortcuts saved are treated as initialized.
     */
    fun hasInitializedShortcuts(): Boolean {
        // The flag short-circuits once it has been set by either path below or by
        // initializeDefaultShortcuts.
        if (prefs.getBoolean(KEY_SHORTCUTS_INITIALIZED, false)) return true
        
        // Migration support: If there are any custom shortcuts already saved, consider it initialized
        val jsonStored = prefs.getString(KEY_CUSTOM_SHORTCUTS, null)
        // A non-empty stored map counts as already initialized, and the flag is written so later
        // calls take the fast path above. Only the exact string "{}" is treated as empty.
        if (!jsonStored.isNullOrBlank() && jsonStored != "{}") {
            prefs.edit().putBoolean(KEY_SHORTCUTS_INITIALIZED, true).apply()
            return true
        }
        return false
    }

    /**
     * Bulk-assigns default shortcuts to applications.
     * Won't overwrite existing mappings or reuse already assigned keys.
     */
    fun initializeDefaultShortcuts(defaultMap: Map<String, String>) {
        // The flag is set before the defaults are merged, so a later hasInitializedShortcuts
        // returns true even if none of the defaults could be assigned.
        prefs.edit().putBoolean(KEY_SHORTCUTS_INITIALIZED, true).apply()
        val currentSettings = loadSettings()
        val currentMap = currentSettings.customAppShortcuts.toMutableMap()
        
        // Tracks keys already in use, uppercased, so defaults never take a key the user or an
        // earlier default already holds.
        val assignedKeysUpper = currentMap.values.map { it.uppercase(Locale.ROOT) }.toMutableSet()
        
        // Iterates in defaultMap order and the first package to claim a key wins, e.g. defaults
        // {p1: "m", p2: "M"} on an empty map give p1 "M" and skip p2. Packages that already have
        // any binding are left unchanged.
        for ((pkg, keyChar) in defaultMap) {
            val cleanedKey = keyChar.uppercase(Locale.ROOT)
            if (!currentMap.containsKey(pkg) && !assignedKeysUpper.contains(cleanedKey)) {
                currentMap[pkg] = cleanedKey
                assignedKeysUpper.add(cleanedKey)
            }
        }
        
        saveSettings(currentSettings.copy(customAppShortcuts = currentMap))
    }

    /**
     * Flips the pinning attribute state for a specific app package.
     */
    fun togglePinnedPackage(packageName: String): Boolean {
        // Returns the new pin state: true if the package was just pinned, false if it was just
        // unpinned.
        val settings = loadSettings()
        val currentSet = settings.pinnedPackages.toMutableSet()
        val currentExcluded = settings.workspaceExcludedPackages.toMutableMap()
        val nowPinned: Boolean
        
        // Unpinning only removes the pin; workspace exclusions stay as they are.
        if (currentSet.contains(packageName)) {
            currentSet.remove(packageName)
            nowPinned = false
        } else {
            currentSet.add(packageName)
            nowPinned = true
            // Pinning releases the app from Workspace 1 exclusions
            val excludedWs1 = currentExcluded[1]
            if (excludedWs1 != null && excludedWs1.contains(packageName)) {
                val newExcluded = excludedWs1.toMutableSet()
                newExcluded.remove(packageName)
                if (newExcluded.isEmpty()) {
                    currentExcluded.remove(1)
                } else {
                    currentExcluded[1] = newExcluded
                }
            }
        }
        
        saveSettings(settings.copy(
            pinnedPackages = currentSet,
            workspaceExcludedPackages = currentExcluded
        ))
        return nowPinned
    }

    /**
     * Checks if default pinned packages have been populated previously.
     * Users who already have pins saved are treated as initialized.
     */
    fun hasInitializedPinnedPackages(): Boolean {
        // Same pattern as hasInitializedShortcuts, checking the string-set copy of the pins first
        // and then the JSON copy.
        if (prefs.getBoolean(KEY_PINNED_INITIALIZED, false)) return true
        
        val legacySet = prefs.getStringSet(KEY_PINNED_PACKAGES, null)
        if (legacySet != null && legacySet.isNotEmpty()) {
            prefs.edit().putBoolean(KEY_PINNED_INITIALIZED, true).apply()
            return true
        }
        
        val jsonStored = prefs.getString(KEY_PINNED_PACKAGES_JSON, null)
        if (!jsonStored.isNullOrBlank()) {
            // Parsed rather than just checked for blankness, because an empty array string such as
            // "[]" is not blank but holds no pins.
            val parsed = parsePinnedPackagesJson(jsonStored)
            if (parsed.isNotEmpty()) {
                prefs.edit().putBoolean(KEY_PINNED_INITIALIZED, true).apply()
                return true
            }
        }
        return false
    }

    /**
     * Bulk-assigns default packages to pin.
     */
    fun initializeDefaultPinnedPackages(packageNames: Set<String>) {
        // The flag is set first, and the given set replaces the existing pins instead of merging
        // with them; since both stored copies are overwritten, no earlier pin survives.
        prefs.edit().putBoolean(KEY_PINNED_INITIALIZED, true).apply()
        saveSettings(loadSettings().copy(pinnedPackages = packageNames))
    }

    /**
     * Marks an app as excluded from a specific workspace slice.
     * If workspace == 1, also removes the app from the pinned packages.
     */
    fun removeAppFromWorkspace(workspace: Int, packageName: String) {
        // Adding an already excluded package leaves the set unchanged; the workspace entry is
        // created on first use.
        val settings = loadSettings()
        val currentExcluded = settings.workspaceExcludedPackages.toMutableMap()
        val wsSet = currentExcluded[workspace]?.toMutableSet() ?: mutableSetOf()
        wsSet.add(packageName)
        currentExcluded[workspace] = wsSet
        
        val currentPinned = settings.pinnedPackages.toMutableSet()
        // Removing an app from Workspace 1 unpins it
        if (workspace == 1 && currentPinned.contains(packageName)) {
            currentPinned.remove(packageName)
        }
        
        saveSettings(settings.copy(
            pinnedPackages = currentPinned,
            workspaceExcludedPackages = currentExcluded
        ))
    }

    /**
     * Re-adds an application to a specific workspace slice (restoring it from exclusion).
     */
    fun restoreAppToWorkspace(workspace: Int, packageName: String) {
        // Removing a package that was not excluded is harmless, and an emptied set is dropped so
        // the JSON holds no empty arrays.
        val settings = loadSettings()
        val currentExcluded = settings.workspaceExcludedPackages.toMutableMap()
        val wsSet = currentExcluded[workspace]?.toMutableSet() ?: mutableSetOf()
        wsSet.remove(packageName)
        if (wsSet.isEmpty()) {
            currentExcluded.remove(workspace)
        } else {
            currentExcluded[workspace] = wsSet
        }
        
        val currentPinned = settings.pinnedPackages.toMutableSet()
        // Restored to Workspace 1, auto-pin
        if (workspace == 1 && !currentPinned.contains(packageName)) {
            currentPinned.add(packageName)
        }
        
        saveSettings(settings.copy(
            pinnedPackages = currentPinned,
            workspaceExcludedPackages = currentExcluded
        ))
    }

    /**
     * Resets/empties the workspace excluded packages set for all workspaces or a single workspace index.
     */
    fun resetWorkspaceExcluded(workspace: Int? = null) {
        // A null argument resets every workspace; an index resets only that one.
        val settings = loadSettings()
        val currentExcluded = settings.workspaceExcludedPackages.toMutableMap()
        val pinnedSet = settings.pinnedPackages.toMutableSet()
        
        // Workspace 1's excluded packages are pinned back before the exclusions are removed, e.g.
        // pins {a} with workspace 1 excluding {b, c} end as pins {a, b, c}. Resetting any other
        // single index leaves pins alone.
        if (workspace == null || workspace == 1) {
            val restoredPkgs = currentExcluded[1] ?: emptySet()
            pinnedSet.addAll(restoredPkgs)
        }
        
        if (workspace != null) {
            currentExcluded.remove(workspace)
        } else {
            currentExcluded.clear()
        }
        
        saveSettings(settings.copy(
            pinnedPackages = pinnedSet,
            workspaceExcludedPackages = currentExcluded
        ))
    }

    /**
     * Reloads and reparses the full settings on every call; an index with no stored entry returns
     * false.
     */
    fun isAppExcludedFromWorkspace(workspace: Int, packageName: String): Boolean {
        val settings = loadSettings()
        return settings.workspaceExcludedPackages[workspace]?.contains(packageName) ?: false
    }

    /**
     * Increments the launch count of an application package.
     */
    fun recordAppLaunch(packageName: String) {
        // Each package has its own counter key in the same preferences file, outside UserSettings,
        // so saveSettings never overwrites it. The count is read and then written back plus one,
        // starting from 0.
        val count = prefs.getInt("launch_count_$packageName", 0)
        prefs.edit().putInt("launch_count_$packageName", count + 1).apply()
    }

    /**
     * Gets how many times the user has launched a specified application.
     */
    fun getAppLaunchCount(packageName: String): Int {
        // Returns 0 for a package that has never been recorded.
        return prefs.getInt("launch_count_$packageName", 0)
    }

    /**
     * Deserializes JSON custom map, guards against conflicting keys (ensuring a key is assigned to only one package).
     */
    private fun parseShortcutsJson(jsonStr: String): Map<String, String> {
        // Produces the map used by loadSettings; keys are normalized here as well, so hand-edited
        // or lower-case stored values still come back trimmed and uppercased.
        val map = mutableMapOf<String, String>()
        val includedKeys = mutableSetOf<String>() // Ensure no collisions on a single JSON load
        try {
            val root = JSONObject(jsonStr)
            val iterator = root.keys()
            while (iterator.hasNext()) {
                val pkg = iterator.next()
                val normalizedKey = root.getString(pkg).trim().uppercase(Locale.ROOT)
                // Empty keys are dropped and, when two packages share a key, the package the
                // iterator yields first keeps it, e.g. {a: "x", b: "X"} loads as {a: "X"}.
                if (normalizedKey.isNotEmpty() && !includedKeys.contains(normalizedKey)) {
                    includedKeys.add(normalizedKey)
                    map[pkg] = normalizedKey
                }
            }
        } catch (e: Exception) {
            // Keep whatever was parsed so far
        }
        return map
    }

    /**
     * JSON serializer for app shortcuts.
     */
    private fun encodeShortcutsJson(map: Map<String, String>): String {
        // Writes the map as given, with no normalization or conflict checks; callers in this class
        // normalize keys before they reach here.
        val root = JSONObject()
        for ((pkg, keyChar) in map) {
            root.put(pkg, keyChar)
        }
        return root.toString()
    }

    /**
     * JSON decoder for the workspace excluded packages mapping.
     * Map format: { "1": ["pkg1", "pkg2"], "2": ["pkg3"], ... }
     */
    private fun parseWorkspaceExcludedJson(jsonStr: String): Map<Int, Set<String>> {
        // Result maps a workspace index to its excluded packages; the order of packages within
        // each stored array is not kept.
        val map = mutableMapOf<Int, Set<String>>()
        try {
            val root = JSONObject(jsonStr)
            val iterator = root.keys()
            while (iterator.hasNext()) {
                val wsStr = iterator.next()
                // Keys that are not integers are skipped and parsing goes on; e.g. {"1": [...],
                // "x": [...]} keeps only workspace 1.
                val ws = wsStr.toIntOrNull() ?: continue
                // A value that is not an array throws and ends parsing, so workspaces after it in
                // iteration order are lost while earlier ones are kept.
                val arr = root.getJSONArray(wsStr)
                val set = mutableSetOf<String>()
                for (i in 0 until arr.length()) {
                    set.add(arr.getString(i))
                }
                map[ws] = set
            }
        } catch (e: Exception) {
            // Keep whatever was parsed so far
        }
        return map
    }

    /**
     * JSON encoder for the workspace excluded packages mapping.
     */
    private fun encodeWorkspaceExcludedJson(map: Map<Int, Set<String>>): String {
        // Indices are written as strings because JSON object keys must be strings;
        // parseWorkspaceExcludedJson turns them back with toIntOrNull.
        val root = JSONObject()
        for ((ws, packages) in map) {
            val arr = JSONArray()
            for (pkg in packages) {
                arr.put(pkg)
            }
            root.put(ws.toString(), arr)
        }
        return root.toString()
    }

    /**
     * JSON encoder for the pinned packages set.
     */
    private fun encodePinnedPackagesJson(packages: Set<String>): String {
        // Writes the set in its iteration order; order carries no meaning because loading collects
        // the entries into a set.
        val arr = JSONArray()
        for (pkg in packages) {
            arr.put(pkg)
        }
        return arr.toString()
    }

    /**
     * JSON array decoder for the pinned packages set.
     */
    private fun parsePinnedPackagesJson(jsonStr: String): Set<String> {
        // Entries are trimmed and blank ones are dropped, so [" a ", ""] loads as {a}; duplicates
        // collapse into the set.
        val set = mutableSetOf<String>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val pkg = arr.getString(i).trim()
                if (pkg.isNotEmpty()) {
                    set.add(pkg)
                }
            }
        } catch (e: Exception) {
            // Keep whatever was parsed so far
        }
        return set
    }
}
