/*
 * Loads an icon pack chosen by package name, maps installed apps' components to drawables inside
 * that pack, and hands out themed icons, generating a fallback image when the pack has no match.
 * loadIconPack clears all state, reads appfilter.xml from the pack's assets or its xml resources
 * through parseXml into appFilterMap, packageDrawablesMap and the fallback config, then starts a
 * background scan that pre-generates icons. getThemedIcon resolves an icon through the memory
 * caches, then a ranked list of candidate drawable names, then a PNG under
 * cacheDir/generated_icons/<pack>, and finally IconFallbackGenerator, writing what it generates
 * back to disk and memory. One shared instance holds these maps; loadIconPack and getThemedIcon
 * lock on it, and the full-scan coroutine takes the same lock and rechecks the active pack before
 * it touches them. A LauncherApps callback registered at construction regenerates or drops cached
 * icons as packages are installed, changed or removed.
 */
package org.velvador.launcher.theme

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Xml
import java.io.FileOutputStream
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParser

/**
 * The constructor is private, so instances come only from getInstance, which keeps one instance
 * per process.
 */
class IconPackManager private constructor(private val context: Context) {
    private val pm: PackageManager = context.packageManager
    /**
     * Set together with currentPackResources, and only after the pack's Resources were obtained;
     * null means no pack is active, and getThemedIcon then returns null.
     */
    private var currentPackPackage: String? = null
    private var currentPackResources: Resources? = null

    // appfilter.xml mappings: component (package/ClassName) -> drawable name
    private val appFilterMap = mutableMapOf<String, String>()
    // Fallback map keyed by package name -> List of drawable names for aliases
    private val packageDrawablesMap = mutableMapOf<String, MutableList<String>>()
    /**
     * Keyed both by cleaned drawable name (loadDrawableFromPack) and by activity id
     * (getThemedIcon); only non-null drawables are ever stored.
     */
    private val drawableCache = mutableMapOf<String, Drawable?>()

    // Memory cache to make rendering instant
    private val memoryCache = mutableMapOf<String, Drawable?>()

    // Icon Pack fallback generating configuration
    private var currentFallbackConfig = IconPackFallbackConfig()

    /**
     * Held so that registerLauncherAppsCallback registers at most once per instance.
     */
    private var launcherAppsCallback: LauncherApps.Callback? = null
    private var pregenJob: kotlinx.coroutines.Job? = null
    /**
     * SupervisorJob keeps one failed or cancelled child from cancelling the scope, so later
     * pre-generation jobs can still launch; IO suits the package-manager and file work they do.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO + kotlinx.coroutines.SupervisorJob())

    init {
        // Remove stale icon cache files on startup, keeping only "_v6_" files of at least 200 bytes
        purgeStaleLegacyCache()
        registerLauncherAppsCallback()
    }

    /**
     * Any exception while walking or deleting is swallowed, so construction goes on even if the
     * cache directory cannot be read.
     */
    private fun purgeStaleLegacyCache() {
        try {
            val baseDir = java.io.File(context.cacheDir, "generated_icons")
            if (!baseDir.exists()) return
            
            // walkTopDown also enters each per-pack subdirectory, so files at every depth are
            // checked; directories themselves are kept.
            baseDir.walkTopDown().forEach { file ->
                if (file.isFile) {
                    val isCurrentVersion = file.name.contains("_v6_")
                    if (!isCurrentVersion || file.length() < 200) {
                        file.delete()
                    }
                }
            }
        } catch (_: Exception) {}
    }

    companion object {
        @Volatile private var instance: IconPackManager? = null

        fun getInstance(context: Context): IconPackManager {
            return instance ?: synchronized(this) {
                instance ?: IconPackManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Intent actions that icon packs declare activities for; getInstalledIconPacks queries
         * each one to find installed packs.
         */
        val ICON_PACK_ACTIONS = listOf(
            "org.adw.launcher.THEMES",
            "com.novalauncher.THEME",
            "com.teslacoilsw.launcher.THEME",
            "com.gau.go.launcherex.theme",
            "com.fede.launcher.THEME_ICONPACK",
            "com.anddoes.launcher.THEME",
            "com.dlto.atom.launcher.THEME"
        )
    }

    /**
     * A package that answers several actions is listed once, with label and icon from the first
     * resolve info seen; this app's own package is excluded, a failing label falls back to the
     * package name and a failing icon to null. The result is sorted by lower-cased label.
     */
    fun getInstalledIconPacks(): List<InstalledIconPack> {
        val packs = mutableMapOf<String, InstalledIconPack>()
        for (action in ICON_PACK_ACTIONS) {
            val intent = Intent(action)
            val resolvedInfos = try {
                pm.queryIntentActivities(intent, PackageManager.GET_META_DATA)
            } catch (_: Exception) {
                emptyList()
            }

            for (info in resolvedInfos) {
                val packageName = info.activityInfo.packageName
                if (packageName != context.packageName && !packs.containsKey(packageName)) {
                    val label = try {
                        info.loadLabel(pm).toString()
                    } catch (_: Exception) {
                        packageName
                    }
                    val icon = try {
                        info.loadIcon(pm)
                    } catch (_: Exception) {
                        null
                    }
                    packs[packageName] = InstalledIconPack(label, packageName, icon)
                }
            }
        }
        return packs.values.sortedBy { it.label.lowercase() }
    }

    /**
     * Returns early only when the same package is requested and its appfilter produced at least
     * one entry; otherwise every cache, including all generated PNGs on disk, is discarded before
     * loading.
     */
    @Synchronized
    fun loadIconPack(packageName: String?, themeColor: Int = android.graphics.Color.WHITE) {
        // Null and whitespace-only names both become the empty string, which selects no pack.
        val cleanPkg = packageName?.trim().orEmpty()
        if (cleanPkg == currentPackPackage && appFilterMap.isNotEmpty()) {
            return // Already loaded
        }

        // Cancelling first lets the running scan stop at its next isActive check instead of
        // writing icons for the pack being replaced.
        pregenJob?.cancel()
        pregenJob = null
        
        appFilterMap.clear()
        packageDrawablesMap.clear()
        drawableCache.clear()
        memoryCache.clear()
        // Deletes the whole generated_icons directory, covering every pack and not only the
        // previous one; it locks on this instance, which this method already holds.
        purgeAllGeneratedIcons()
        currentFallbackConfig = IconPackFallbackConfig()
        currentPackResources = null
        currentPackPackage = null

        // State was reset above, so a blank name leaves no pack active and getThemedIcon returns
        // null for every app.
        if (cleanPkg.isBlank()) {
            return // Use system defaults
        }

        try {
            // Throws when the pack is not installed; the catch below then runs with
            // currentPackPackage still null, so no pack is active.
            val pkgResources = pm.getResourcesForApplication(cleanPkg)
            currentPackResources = pkgResources
            currentPackPackage = cleanPkg

            // Parse appfilter.xml
            // 1. Try Assets context parser
            val assetParserSource = try {
                // A readable assets/appfilter.xml takes priority; the res/xml fallback is
                // consulted only when opening the asset throws.
                val pkgContext = context.createPackageContext(cleanPkg, Context.CONTEXT_IGNORE_SECURITY)
                pkgContext.assets.open("appfilter.xml")
            } catch (_: Exception) {
                null
            }

            if (assetParserSource != null) {
                assetParserSource.use { stream ->
                    val parser = Xml.newPullParser()
                    parser.setInput(stream, "UTF-8")
                    parseXml(parser)
                }
            } else {
                // 2. Try Resources XML parser
                val resId = pkgResources.getIdentifier("appfilter", "xml", cleanPkg)
                // getIdentifier returns 0 when the pack has no xml resource named appfilter.
                if (resId != 0) {
                    val parser = pkgResources.getXml(resId)
                    try {
                        parseXml(parser)
                    } finally {
                        parser.close()
                    }
                } else {
                    // No appfilter found, only generated fallbacks are available
                    pregenerateMissingIconsAsync(themeColor)
                    // Without an appfilter the pack stays active with empty maps and the default
                    // fallback config, so every app is served by the name guesses or by
                    // generation.
                    return
                }
            }

            // Trigger asynchronous background pre-rendering of missing icons
            pregenerateMissingIconsAsync(themeColor)
        } catch (e: Exception) {
            // If parsing fails midway the pack stays active with whatever entries were read; the
            // fallback config stays at its defaults because parseXml assigns it only at the end.
            e.printStackTrace()
        }
    }

    /**
     * Walks the event stream once, handling item, scale, iconback, iconmask and iconupon tags
     * case-insensitively; the back, mask and upon lists and the scale are gathered locally and
     * published together as currentFallbackConfig after the document ends.
     */
    private fun parseXml(parser: XmlPullParser) {
        val localIconBacks = mutableListOf<String>()
        val localIconMasks = mutableListOf<String>()
        val localIconUpons = mutableListOf<String>()
        // Default scale when the pack declares no scale tag or a factor that does not parse to a
        // positive float.
        var localScale = 0.75f

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                val tagName = parser.name
                if (tagName.equals("item", ignoreCase = true)) {
                    val component = parser.getAttributeValue(null, "component")
                    val drawable = parser.getAttributeValue(null, "drawable")
                    if (!component.isNullOrBlank() && !drawable.isNullOrBlank()) {
                        // Strips one resource-type prefix and any text from the last dot, e.g.
                        // "@drawable/ic_mail.png" becomes "ic_mail"; a name with no dot is kept
                        // whole.
                        val cleanDrawable = drawable.trim()
                            .removePrefix("@drawable/")
                            .removePrefix("drawable/")
                            .removePrefix("@mipmap/")
                            .removePrefix("mipmap/")
                            .substringBeforeLast('.')

                        // Unwraps the usual wrapper, e.g. "ComponentInfo{com.foo/com.foo.Main}"
                        // becomes "com.foo/com.foo.Main"; stray braces anywhere are removed as
                        // well.
                        val cleanComponent = component.trim()
                            .removePrefix("ComponentInfo{")
                            .removeSuffix("}")
                            .replace("{", "")
                            .replace("}", "")
                            .trim()

                        val slashIndex = cleanComponent.indexOf('/')
                        if (slashIndex != -1) {
                            val pkg = cleanComponent.substring(0, slashIndex).trim()
                            val actClass = cleanComponent.substring(slashIndex + 1).trim()
                            
                            // 1. Exact component mapping
                            appFilterMap["$pkg/$actClass"] = cleanDrawable

                            // 2. Register fully qualified class name fallback
                            if (actClass.startsWith(".")) {
                                // A relative class like ".Main" is also stored in full form,
                                // giving "com.foo/com.foo.Main"; a full class "com.foo.Main" is
                                // instead also stored as "com.foo/.Main", matching the relative
                                // lookups in getThemedIcon.
                                appFilterMap["$pkg/$pkg$actClass"] = cleanDrawable
                            } else {
                                val className = actClass.substringAfterLast('.')
                                if (className.isNotBlank()) {
                                    appFilterMap["$pkg/.$className"] = cleanDrawable
                                }
                            }

                            // 3. Register package-level fallback (The first defined icon pack icon for this package becomes the default fallback)
                            val drawables = packageDrawablesMap.getOrPut(pkg) { mutableListOf() }
                            if (!drawables.contains(cleanDrawable)) {
                                drawables.add(cleanDrawable)
                            }
                            // Also register package-level fallback in appFilterMap if not already there
                            if (!appFilterMap.containsKey(pkg)) {
                                appFilterMap[pkg] = cleanDrawable
                            }
                        } else {
                            // Component doesn't have a slash, map directly
                            appFilterMap[cleanComponent] = cleanDrawable
                            val drawables = packageDrawablesMap.getOrPut(cleanComponent) { mutableListOf() }
                            if (!drawables.contains(cleanDrawable)) {
                                drawables.add(cleanDrawable)
                            }
                        }
                    }
                } else if (tagName.equals("scale", ignoreCase = true)) {
                    val factor = parser.getAttributeValue(null, "factor")
                    factor?.toFloatOrNull()?.let {
                        if (it > 0f) localScale = it
                    }
                } else if (tagName.equals("iconback", ignoreCase = true)) {
                    // Every attribute value on the tag is collected whatever its name, so several
                    // images on one tag all become options.
                    for (i in 0 until parser.attributeCount) {
                        val bg = parser.getAttributeValue(i)
                        if (!bg.isNullOrBlank()) {
                            localIconBacks.add(bg.trim()
                                .removePrefix("@drawable/")
                                .removePrefix("drawable/")
                                .removePrefix("@mipmap/")
                                .removePrefix("mipmap/")
                                .substringBeforeLast('.'))
                        }
                    }
                } else if (tagName.equals("iconmask", ignoreCase = true)) {
                    for (i in 0 until parser.attributeCount) {
                        val mask = parser.getAttributeValue(i)
                        if (!mask.isNullOrBlank()) {
                            localIconMasks.add(mask.trim()
                                .removePrefix("@drawable/")
                                .removePrefix("drawable/")
                                .removePrefix("@mipmap/")
                                .removePrefix("mipmap/")
                                .substringBeforeLast('.'))
                        }
                    }
                } else if (tagName.equals("iconupon", ignoreCase = true)) {
                    for (i in 0 until parser.attributeCount) {
                        val upon = parser.getAttributeValue(i)
                        if (!upon.isNullOrBlank()) {
                            localIconUpons.add(upon.trim()
                                .removePrefix("@drawable/")
                                .removePrefix("drawable/")
                                .removePrefix("@mipmap/")
                                .removePrefix("mipmap/")
                                .substringBeforeLast('.'))
                        }
                    }
                }
            }
            // Parser exceptions propagate out of parseXml to the catch in loadIconPack.
            eventType = parser.next()
        }

        // distinct keeps the first occurrence of each name, so document order is preserved.
        currentFallbackConfig = IconPackFallbackConfig(
            scale = localScale,
            iconBacks = localIconBacks.distinct(),
            iconMasks = localIconMasks.distinct(),
            iconUpons = localIconUpons.distinct()
        )
    }

    /**
     * Tries drawable, then mipmap, then both again with the name lower-cased; returns 0 when none
     * exists.
     */
    private fun getDrawableResourceId(res: Resources, packPkg: String, name: String): Int {
        var resId = res.getIdentifier(name, "drawable", packPkg)
        if (resId == 0) resId = res.getIdentifier(name, "mipmap", packPkg)
        if (resId == 0) resId = res.getIdentifier(name.lowercase(), "drawable", packPkg)
        if (resId == 0) resId = res.getIdentifier(name.lowercase(), "mipmap", packPkg)
        return resId
    }

    /**
     * Cleans the name the same way parseXml does, so raw and already-cleaned names share one
     * drawableCache key.
     */
    private fun loadDrawableFromPack(res: Resources, packPkg: String, rawName: String): Drawable? {
        if (rawName.isBlank()) return null
        val cleanName = rawName.trim()
            .removePrefix("@drawable/")
            .removePrefix("drawable/")
            .removePrefix("@mipmap/")
            .removePrefix("mipmap/")
            .substringBeforeLast('.')
            
        if (cleanName.isBlank()) return null
        // Only hits with a stored drawable return here; names that failed to load are never
        // cached, so each later lookup queries resources again.
        if (drawableCache.containsKey(cleanName)) drawableCache[cleanName]?.let { return it }

        val resId = getDrawableResourceId(res, packPkg, cleanName)
        if (resId != 0) {
            val drawable = try {
                res.getDrawable(resId, null)
            } catch (_: Exception) {
                null
            }
            if (drawable != null) {
                drawableCache[cleanName] = drawable
                return drawable
            }
        }
        return null
    }

    /**
     * Retrieves the icon pack themed icon for a given package and activity.
     */
    @Synchronized
    fun getThemedIcon(
        packageName: String,
        className: String? = null,
        appLabel: String? = null,
        defaultIcon: Drawable? = null,
        themeColor: Int = android.graphics.Color.WHITE
    ): Drawable? {
        // Without an active pack nothing is returned, even when defaultIcon is given.
        val packPkg = currentPackPackage ?: return null
        val res = currentPackResources ?: return null

        // Activity ids use the same "package/Class" form as appFilterMap keys, e.g.
        // "com.foo/com.foo.Main".
        val activityId = if (!className.isNullOrBlank()) "$packageName/$className" else packageName
        
        // 1. Direct memory cache lookup
        if (memoryCache.containsKey(activityId)) {
            // A cached value is returned as is, with no check against the app's current version.
            return memoryCache[activityId]
        }
        
        // 1b. Fallback to package-level memory cache
        if (memoryCache.containsKey(packageName) && (className.isNullOrBlank() || !appFilterMap.containsKey(activityId))) {
            return memoryCache[packageName]
        }
        
        // 2. Direct memory drawableCache lookup
        if (drawableCache.containsKey(activityId)) {
            val cached = drawableCache[activityId]
            if (cached != null) {
                memoryCache[activityId] = cached
                return cached
            }
        }

        // The version code is part of the file name, so after an app update a PNG generated for
        // the older version is not read.
        val versionCode = getPackageVersionCode(packageName)
        val cacheFile = getDiskCacheFile(packPkg, packageName, versionCode)

        // 2. Priority candidate search candidates
        val candidates = mutableListOf<String>()
        
        // Keywords matching for common app icon pack variations (for Rocket.Chat, etc.)
        if (packageName.contains("rocket", ignoreCase = true) || 
            packageName.startsWith("chat.rocket") || 
            (appLabel != null && appLabel.contains("rocket", ignoreCase = true))) {
            // Candidates are tried in insertion order and the first usable one wins; these
            // hardcoded names therefore outrank even an exact appfilter mapping.
            val rocketCandidates = listOf(
                "rocketchat",
                "rocket_chat",
                "rocket_chat_icon",
                "chat_rocket_android",
                "chat_rocket",
                "chat_rocket_reactnative",
                "io_rocket_chat",
                "ic_rocketchat",
                "ic_rocket_chat",
                "rocket"
            )
            for (candidate in rocketCandidates) {
                if (!candidates.contains(candidate)) {
                    candidates.add(candidate)
                }
            }
        }

        // Special hardcoded candidates for Chrome package to force a match in icon packs
        if (packageName == "com.android.chrome") {
            val chromeCandidates = listOf(
                "com_android_chrome", "chrome", "google_chrome", "googlechrome",
                "com_google_android_apps_chrome_main", "com_android_chrome_main",
                "ic_chrome", "ic_google_chrome", "chromium", "browser"
            )
            for (candidate in chromeCandidates) {
                if (!candidates.contains(candidate)) candidates.add(candidate)
            }
        }
        
        // Exact activity match (if ComponentInfo is in appfilter.xml)
        appFilterMap[activityId]?.let { if (!candidates.contains(it)) candidates.add(it) }
        
        // Activity-specific relative class fallbacks
        if (!className.isNullOrBlank()) {
            // Both relative and full forms of the class are tried, matching the extra keys
            // parseXml registers.
            val simpleClass = className.substringAfterLast('.')
            appFilterMap["$packageName/.$simpleClass"]?.let { if (!candidates.contains(it)) candidates.add(it) }
            appFilterMap["$packageName/$packageName.$simpleClass"]?.let { if (!candidates.contains(it)) candidates.add(it) }
        }

        // Package-level drawable candidates
        packageDrawablesMap[packageName]?.forEach { if (!candidates.contains(it)) candidates.add(it) }

        // 3. Package-level exact appfilter mapping
        appFilterMap[packageName]?.let { if (!candidates.contains(it)) candidates.add(it) }
        
        // Significant parts of package for candidate matching
        val parts = packageName.split('.')
        // Drops generic segments so that guesses are built from distinctive ones; e.g.
        // "org.mozilla.firefox" keeps "mozilla" and "firefox".
        val significantParts = parts.filter { part ->
            part !in listOf("com", "org", "net", "io", "android", "app", "apps", "mobile", "client", "main", "ui", "core", "launcher", "browser")
        }
        
        // 4. Standard fallback formats
        if (significantParts.size >= 2) {
            // Continuing that example, the four forms added are "firefoxmozilla",
            // "firefox_mozilla", "mozillafirefox" and "mozilla_firefox".
            val reverseConcat = significantParts.reversed().joinToString(separator = "")
            if (!candidates.contains(reverseConcat)) candidates.add(reverseConcat)
            
            val reverseUnderscore = significantParts.reversed().joinToString(separator = "_")
            if (!candidates.contains(reverseUnderscore)) candidates.add(reverseUnderscore)

            val concat = significantParts.joinToString(separator = "")
            if (!candidates.contains(concat)) candidates.add(concat)
            
            val underscore = significantParts.joinToString(separator = "_")
            if (!candidates.contains(underscore)) candidates.add(underscore)
        }

        // Then "mozilla", "ic_mozilla", "firefox" and "ic_firefox" follow in package order.
        for (part in significantParts) {
            if (!candidates.contains(part)) candidates.add(part)
            val icPart = "ic_$part"
            if (!candidates.contains(icPart)) candidates.add(icPart)
        }
        
        // For that example this is "org_mozilla_firefox".
        val fullUnderscore = packageName.replace('.', '_')
        if (!candidates.contains(fullUnderscore)) candidates.add(fullUnderscore)

        val lastPart = packageName.substringAfterLast('.')
        val stopWords = setOf("android", "app", "apps", "mobile", "client", "main", "ui", "core", "launcher", "browser")
        // This set lacks "com", "org", "net" and "io", so a last segment of that kind still yields
        // guesses here; for the example "firefox" and "ic_firefox" are already present and only
        // "google_firefox" is new.
        if (lastPart !in stopWords) {
            if (!candidates.contains(lastPart)) candidates.add(lastPart)
            val icLastPart = "ic_$lastPart"
            if (!candidates.contains(icLastPart)) candidates.add(icLastPart)
            
            val commonPrefixed = "google_$lastPart"
            if (!candidates.contains(commonPrefixed)) candidates.add(commonPrefixed)
        }

        // 5. Search drawable name candidates in icon pack resources
        for (candidate in candidates) {
            val drawable = loadDrawableFromPack(res, packPkg, candidate)
            if (drawable != null) {
                // Non-blank pack icon found: cache it in memory and drop any generated disk copy; blank ones fall through to the generator
                val bitmap = IconFallbackGenerator.drawableToBitmap(drawable, 192, 192)
                if (IconFallbackGenerator.isBitmapBlank(bitmap)) {
                    continue
                }
                drawableCache[activityId] = drawable
                memoryCache[activityId] = drawable
                memoryCache[packageName] = drawable
                
                // A real pack icon makes any earlier generated PNG for this app obsolete, so it is
                // deleted.
                if (cacheFile.exists()) {
                    try {
                        cacheFile.delete()
                    } catch (_: Exception) {}
                }
                return drawable
            }
        }

        // 6. If disk cached generated fallback exists, load from disk
        if (cacheFile.exists() && cacheFile.length() > 0) {
            try {
                val bitmap = android.graphics.BitmapFactory.decodeFile(cacheFile.absolutePath)
                if (bitmap != null && !IconFallbackGenerator.isBitmapBlank(bitmap)) {
                    val drawable = android.graphics.drawable.BitmapDrawable(context.resources, bitmap)
                    memoryCache[activityId] = drawable
                    memoryCache[packageName] = drawable
                    return drawable
                } else {
                    try {
                        cacheFile.delete()
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }

        // 7. Fallback Icon Pack Icon Generation
        if (defaultIcon != null) {
            try {
                val icon = IconFallbackGenerator.generateFallbackSync(
                    context = context,
                    defaultIcon = defaultIcon,
                    packageName = packageName,
                    iconPackPackage = packPkg,
                    packResources = res,
                    fallbackConfig = currentFallbackConfig,
                    themeColor = themeColor
                )
                
                // Skip disk caching if blank
                if (!IconFallbackGenerator.isBitmapBlank(icon)) {
                    try {
                        FileOutputStream(cacheFile).use { out ->
                            icon.compress(Bitmap.CompressFormat.PNG, 100, out)
                        }
                    } catch (_: Exception) {}
                }
                
                val generatedDrawable = BitmapDrawable(context.resources, icon)
                memoryCache[activityId] = generatedDrawable
                memoryCache[packageName] = generatedDrawable
                return generatedDrawable
            } catch (_: Exception) {
                // Ignore generator exception
            }
        }

        return null
    }

    /**
     * Also creates the pack's directory as a side effect; the "_v6_" part of the file name is what
     * purgeStaleLegacyCache keeps at startup.
     */
    fun getDiskCacheFile(iconPackPackage: String, packageName: String, versionCode: Long): java.io.File {
        val baseDir = java.io.File(context.cacheDir, "generated_icons/$iconPackPackage")
        if (!baseDir.exists()) {
            baseDir.mkdirs()
        }
        return java.io.File(baseDir, "${packageName}_v6_$versionCode.png")
    }

    /**
     * Uses longVersionCode from API 28 on; any failure, such as an uninstalled package, gives 0,
     * so such lookups all share the "_v6_0" file name.
     */
    fun getPackageVersionCode(packageName: String): Long {
        return try {
            val packageInfo = pm.getPackageInfo(packageName, 0)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Scans every launcher activity and generates icons for apps the pack does not map, so later
     * getThemedIcon calls find them on disk or in memory; a previous scan is cancelled first.
     */
    fun pregenerateMissingIconsAsync(themeColor: Int = android.graphics.Color.WHITE) {
        val packPkg = currentPackPackage ?: return
        if (packPkg.isBlank()) return
        
        pregenJob?.cancel()
        pregenJob = scope.launch {
            val launcherIntent = android.content.Intent(android.content.Intent.ACTION_MAIN, null)
            launcherIntent.addCategory(android.content.Intent.CATEGORY_LAUNCHER)
            
            val installedApps = try {
                pm.queryIntentActivities(launcherIntent, 0)
            } catch (_: Exception) {
                emptyList()
            }
            
            for (resolveInfo in installedApps) {
                // Checked for each app, so cancellation from loadIconPack takes effect between
                // apps.
                if (!isActive) break
                val pkg = resolveInfo.activityInfo.packageName
                val cls = resolveInfo.activityInfo.name
                val activityId = "$pkg/$cls"

                // Skip packages already in icon pack map, with specific exclusions
                val skip = synchronized(this@IconPackManager) {
                    if (!isActive || currentPackPackage != packPkg) return@launch
                    // Apps the pack maps by activity, package or drawable list are left to
                    // getThemedIcon's name matching, and Chrome is always left to it as well.
                    pkg == "com.android.chrome" ||
                        appFilterMap.containsKey(activityId) ||
                        appFilterMap.containsKey(pkg) ||
                        packageDrawablesMap.containsKey(pkg)
                }
                if (skip) continue
                
                val versionCode = getPackageVersionCode(pkg)
                val cacheFile = getDiskCacheFile(packPkg, pkg, versionCode)
                
                // A non-empty file for this pack, package and version means the work was already
                // done.
                if (cacheFile.exists() && cacheFile.length() > 0) continue
                
                try {
                    val defaultIcon = resolveInfo.loadIcon(pm)
                    val generated = IconFallbackGenerator.generateFallback(
                        context = context,
                        defaultIcon = defaultIcon,
                        packageName = pkg,
                        iconPackPackage = packPkg,
                        packResources = currentPackResources,
                        fallbackConfig = currentFallbackConfig,
                        themeColor = themeColor
                    )
                    
                    if (!IconFallbackGenerator.isBitmapBlank(generated)) {
                        FileOutputStream(cacheFile).use { out ->
                            generated.compress(Bitmap.CompressFormat.PNG, 100, out)
                        }
                    }
                    
                    val drawable = BitmapDrawable(context.resources, generated)
                    // Rechecked under the lock before publishing, so an icon made for a replaced
                    // pack never enters memoryCache.
                    synchronized(this@IconPackManager) {
                        if (!isActive || currentPackPackage != packPkg) return@launch
                        memoryCache[activityId] = drawable
                        memoryCache[pkg] = drawable
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Regenerates one app's icon after an install or change; a new version code gives a new file
     * name, so the update is rendered afresh.
     */
    fun pregenerateForPackage(packageName: String, themeColor: Int = android.graphics.Color.WHITE) {
        val packPkg = currentPackPackage ?: return
        if (packPkg.isBlank()) return
        // Skip precompile if package is explicitly exempted or already handled directly
        if (packageName == "com.android.chrome" ||
            appFilterMap.containsKey(packageName) ||
            packageDrawablesMap.containsKey(packageName)) return
        
        scope.launch {
            val versionCode = getPackageVersionCode(packageName)
            val cacheFile = getDiskCacheFile(packPkg, packageName, versionCode)
            
            try {
                // Uses the application icon rather than a specific activity's, and caches only
                // under the package key.
                val defaultIcon = pm.getApplicationIcon(packageName)
                val generated = IconFallbackGenerator.generateFallback(
                    context = context,
                    defaultIcon = defaultIcon,
                    packageName = packageName,
                    iconPackPackage = packPkg,
                    packResources = currentPackResources,
                    fallbackConfig = currentFallbackConfig,
                    themeColor = themeColor
                )
                
                if (!IconFallbackGenerator.isBitmapBlank(generated)) {
                    FileOutputStream(cacheFile).use { out ->
                        generated.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                }
                
                val drawable = BitmapDrawable(context.resources, generated)
                synchronized(this@IconPackManager) {
                    memoryCache[packageName] = drawable
                }
            } catch (_: Exception) {
                // Ignore pre-gen error
            }
        }
    }

    /**
     * Clears memoryCache but not drawableCache, and deletes generated files for every pack.
     */
    fun purgeAllGeneratedIcons() {
        synchronized(this) {
            memoryCache.clear()
        }
        try {
            val baseDir = java.io.File(context.cacheDir, "generated_icons")
            if (baseDir.exists()) {
                baseDir.deleteRecursively()
            }
        } catch (_: Exception) {}
    }

    fun clearCacheForPackage(packageName: String) {
        synchronized(this) {
            // Both the package key and its "package/Class" keys start with the package name, so
            // all of them are removed.
            val keysToRemove = memoryCache.keys.filter { it.startsWith(packageName) }
            keysToRemove.forEach { memoryCache.remove(it) }
        }
        val packPkg = currentPackPackage ?: return
        val baseDir = java.io.File(context.cacheDir, "generated_icons/$packPkg")
        if (baseDir.exists()) {
            // Matches "<package>_" files, covering every version code generated for the active
            // pack.
            baseDir.listFiles { _, name -> name.startsWith("${packageName}_") }?.forEach { it.delete() }
        }
    }

    fun registerLauncherAppsCallback() {
        val launcherApps = context.getSystemService(android.content.Context.LAUNCHER_APPS_SERVICE) as? LauncherApps ?: return
        if (launcherAppsCallback != null) return // Already registered
        
        val callback = object : LauncherApps.Callback() {
            // Callbacks pass no theme colour, so icons regenerated here use the default white.
            override fun onPackageAdded(packageName: String, user: android.os.UserHandle) {
                pregenerateForPackage(packageName)
            }

            override fun onPackageChanged(packageName: String, user: android.os.UserHandle) {
                pregenerateForPackage(packageName)
            }

            override fun onPackageRemoved(packageName: String, user: android.os.UserHandle) {
                clearCacheForPackage(packageName)
            }

            override fun onPackagesAvailable(packageNames: Array<out String>?, user: android.os.UserHandle, replacing: Boolean) {
                if (packageNames != null) {
                    for (pkg in packageNames) {
                        pregenerateForPackage(pkg)
                    }
                }
            }

            override fun onPackagesUnavailable(packageNames: Array<out String>?, user: android.os.UserHandle, replacing: Boolean) {
                // No action on unavailable
            }
        }
        launcherAppsCallback = callback
        try {
            launcherApps.registerCallback(callback)
        } catch (_: Exception) {
            // Ignore LauncherApps registration error
        }
    }

    /**
     * True whenever a pack's Resources were loaded, even if its appfilter yielded no entries.
     */
    val isIconPackActive: Boolean
        get() = !currentPackPackage.isNullOrBlank()

    val activePackPackage: String?
        get() = currentPackPackage

    val fallbackConfig: IconPackFallbackConfig
        get() = currentFallbackConfig
}
