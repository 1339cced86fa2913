/*
 * Keeps a list of pinned launcher shortcuts as a JSON array in private shared preferences. It also
 * caches each shortcut's icon as a PNG under the app's files directory. saveShortcut and
 * removeShortcut each read the whole list, drop any entry with the same synthetic package name and
 * write the whole list back, so that name is the unique key for both the list entry and its icon
 * file. loadPinnedShortcuts turns stored entries into AppInfo objects, taking the cached PNG
 * first, then the owning app's icon, then the default activity icon.
 */
package org.velvador.launcher.service

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import org.json.JSONArray
import org.json.JSONObject
import org.velvador.launcher.model.AppInfo
import java.io.File
import java.io.FileOutputStream

/**
 * Persists pinned PWA shortcuts locally.
 */
class PinnedShortcutManager(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("velvador_pinned_shortcuts", Context.MODE_PRIVATE)

    /**
     * The directory is created at construction; if creation fails, later icon writes throw inside
     * saveShortcut's catch and no icon is cached.
     */
    private val iconsDir: File = File(context.filesDir, "pwa_icons").apply {
        if (!exists()) mkdirs()
    }

    /**
     * Build the synthetic package name for a given shortcut.
     */
    fun syntheticPackageName(shortcutPackage: String, shortcutId: String): String {
        // For package "com.example.browser" and id "abc" this gives
        // "shortcut:com.example.browser:abc", so the same pair maps to the same key.
        return "shortcut:${shortcutPackage}:${shortcutId}"
    }

    /**
     * Store ShortcutInfo details into the list and save its icon.
     * Returns the generated synthetic package name.
     */
    fun saveShortcut(
        shortcutInfo: ShortcutInfo,
        launcherApps: LauncherApps
    ): String {
        val shortcutPackage = shortcutInfo.`package`
        val shortcutId = shortcutInfo.id
        // The short label is used first, then the long label, then "Web App"; the result is
        // trimmed.
        val label = (shortcutInfo.shortLabel
            ?: shortcutInfo.longLabel
            ?: "Web App").toString().trim()

        val synPkg = syntheticPackageName(shortcutPackage, shortcutId)

        // Try to get and save the shortcut icon to local cache
        try {
            // 480 is the density passed to the launcher service; a null drawable skips caching, so
            // loading later falls back to the parent app icon.
            val drawable = launcherApps.getShortcutIconDrawable(shortcutInfo, 480)
            if (drawable != null) {
                val bitmap = drawableToBitmap(drawable)
                val iconFile = iconFileFor(synPkg)
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                FileOutputStream(iconFile).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
            }
        } catch (_: Exception) {
            // Ignore and continue with default icon fallback
        }

        // Drop any previous entry for the same shortcut, then append the new one
        val existing = loadRawEntries().filter { it.syntheticPkg != synPkg }.toMutableList()
        val newEntry = ShortcutEntry(
            syntheticPkg = synPkg,
            shortcutId = shortcutId,
            shortcutPackage = shortcutPackage,
            label = label
        )

        // The new entry is appended, so saving an existing shortcut again moves it to the end of
        // the list.
        existing.add(newEntry)

        saveRawEntries(existing)
        return synPkg
    }

    /**
     * Delete shortcut and its customized icon file.
     */
    fun removeShortcut(syntheticPkg: String) {
        val entries = loadRawEntries().filter { it.syntheticPkg != syntheticPkg }
        // Removing a key that is not stored rewrites the same list unchanged.
        saveRawEntries(entries)
        try {
            val file = iconFileFor(syntheticPkg)
            // The result of delete is ignored, so a missing icon file is not an error.
            file.delete()
        } catch (_: Exception) {}
    }

    /**
     * Load all saved pinned shortcuts as standard AppInfo entries.
     */
    fun loadPinnedShortcuts(customShortcuts: Map<String, String> = emptyMap()): List<AppInfo> {
        val entries = loadRawEntries()
        if (entries.isEmpty()) return emptyList()

        val pm = context.packageManager
        return entries.mapNotNull { entry ->
            try {
                // Retrieve icon
                val iconFile = iconFileFor(entry.syntheticPkg)
                // If the file exists but decodes to null, the icon stays null and does not fall
                // back to the parent app icon.
                val drawable: Drawable? = if (iconFile.exists()) {
                    val bitmap = BitmapFactory.decodeFile(iconFile.absolutePath)
                    if (bitmap != null) BitmapDrawable(context.resources, bitmap) else null
                } else {
                    // Fallback to parent icon
                    try { pm.getApplicationIcon(entry.shortcutPackage) } catch (e: Exception) { pm.defaultActivityIcon }
                }

                // Binding for custom shortcut letter keys
                val displaySc = customShortcuts[entry.syntheticPkg]?.takeIf { it.isNotBlank() }?.let { "Super+$it" }

                // A custom key such as "k" is shown as "Super+k"; a missing or blank key gives no
                // badge. Every entry is given className "PWA", no launch intent and workspace 1.
                AppInfo(
                    label = entry.label,
                    packageName = entry.syntheticPkg,
                    className = "PWA",
                    launchIntent = null,
                    icon = drawable,
                    nerdGlyph = "::",
                    hotkeyBadge = displaySc,
                    workspace = 1,
                    isPinned = true,
                    shortcutId = entry.shortcutId,
                    shortcutPackage = entry.shortcutPackage
                )
            } catch (_: Exception) {
                // An entry that throws while it is built is dropped from the result, not reported.
                null
            }
        }
    }

    // --- Internal Data Helpers ---

    private data class ShortcutEntry(
        val syntheticPkg: String,
        val shortcutId: String,
        val shortcutPackage: String,
        val label: String
    )

    private fun iconFileFor(synPkg: String): File {
        /**
         * hashCode can be negative, so '-' becomes 'n': a hash of -12345 gives "pwa_n12345.png".
         * Keys with equal hashes share one file.
         */
        val fileName = "pwa_" + synPkg.hashCode().toString().replace("-", "n") + ".png"
        return File(iconsDir, fileName)
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            // The drawable's own bitmap is returned without drawing a copy.
            return drawable.bitmap
        }
        // Drawables without an intrinsic size report -1, so each side is raised to at least 128; a
        // 96x96 drawable renders at 128x128.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(128),
            drawable.intrinsicHeight.coerceAtLeast(128),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun loadRawEntries(): List<ShortcutEntry> {
        // A missing key reads as "[]", so the list starts empty.
        val json = prefs.getString(KEY_SHORTCUTS_JSON, "[]") ?: "[]"
        val list = mutableListOf<ShortcutEntry>()
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val sPkg = obj.optString("syntheticPkg", "")
                val sId = obj.optString("shortcutId", "")
                val sPackage = obj.optString("shortcutPackage", "")
                val lbl = obj.optString("label", "Web App")
                // Entries with a blank key, id or package are skipped; unparseable JSON leaves the
                // list empty.
                if (sPkg.isNotBlank() && sId.isNotBlank() && sPackage.isNotBlank()) {
                    list.add(ShortcutEntry(sPkg, sId, sPackage, lbl))
                }
            }
        } catch (_: Exception) {}
        return list
    }

    private fun saveRawEntries(entries: List<ShortcutEntry>) {
        val array = JSONArray()
        for (entry in entries) {
            val obj = JSONObject()
            obj.put("syntheticPkg", entry.syntheticPkg)
            obj.put("shortcutId", entry.shortcutId)
            obj.put("shortcutPackage", entry.shortcutPackage)
            obj.put("label", entry.label)
            array.put(obj)
        }
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // the next loadRawEntries sees the change.
        prefs.edit().putString(KEY_SHORTCUTS_JSON, array.toString()).apply()
    }

    companion object {
        private const val KEY_SHORTCUTS_JSON = "pinned_shortcuts_json"
    }
}
