/*
 * Builds the launcher's app list and starts apps. loadInstalledApps queries launcher activities on
 * the IO dispatcher and turns each into an AppInfo with an icon, an optional themed icon, a glyph
 * and a hotkey badge. It then appends pinned shortcuts, sorts by lowercase label and passes
 * everything through assignDefaultWorkspacesAndBadges, whose keyword rules set the final workspace
 * and badge. sortAppsByUsage reorders such a list by usage statistics, or by a fixed keyword
 * ranking when none come back. launchApp starts an entry as a pinned shortcut or through its
 * launch intent.
 */
package org.velvador.launcher.service

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.theme.IconPackManager

class AppDiscoveryService(private val context: Context) {

    private val usageStatsService = UsageStatsService(context)
    val iconPackManager = IconPackManager.getInstance(context)
    val pinnedShortcutManager = PinnedShortcutManager(context)

    /**
     * customShortcuts maps package names to key names that become "Super+" badges.
     */
    suspend fun loadInstalledApps(
        customShortcuts: Map<String, String> = emptyMap(),
        selectedIconPack: String? = null,
        themeColor: Int = 0xFFFFFFFF.toInt()
    ): List<AppInfo> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        // 1. Query Android's Global App Database for standard Launcher apps
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)

        // Load the active icon pack into memory
        iconPackManager.loadIconPack(selectedIconPack, themeColor)

        // The icon pack is loaded once above, before the per-app loop checks isIconPackActive and
        // calls getThemedIcon. A failing query gives an empty list, leaving only pinned shortcuts.
        val resolvedInfoList = try {
            pm.queryIntentActivities(intent, 0)
        } catch (e: Exception) {
            emptyList()
        }

        // An exception while building one entry returns null, so mapNotNull drops only that
        // activity.
        val regularAppsList = resolvedInfoList.mapNotNull { resolveInfo ->
            try {
                val appLabel = resolveInfo.loadLabel(pm).toString()
                val packageName = resolveInfo.activityInfo.packageName
                val activityName = resolveInfo.activityInfo.name
                
                // May be null; launchApp then retries getLaunchIntentForPackage at launch time.
                val launchIntent = pm.getLaunchIntentForPackage(packageName)
                
                // Get the activity icon, falling back to the application icon or the default drawable
                val rawIcon = try {
                    // If loadIcon throws or gives null, the application icon is tried; if that
                    // throws too, the default activity icon is used.
                    resolveInfo.loadIcon(pm)
                } catch (e: Exception) {
                    null
                } ?: try {
                    pm.getApplicationIcon(packageName)
                } catch (e: Exception) {
                    pm.defaultActivityIcon
                }

                // Resolve themed icon override
                var icon = rawIcon
                // The themed icon replaces rawIcon only when a pack is active and getThemedIcon
                // returns non-null.
                if (iconPackManager.isIconPackActive) {
                    val themedIcon = iconPackManager.getThemedIcon(packageName, activityName, appLabel, rawIcon, themeColor)
                    if (themedIcon != null) {
                        icon = themedIcon
                    }
                }
                
                // Resolve matching Nerd Font Glyph
                val glyph = resolveNerdGlyph(appLabel, packageName)
                
                // Resolve user keybind in Super matrix
                val keybind = customShortcuts[packageName]
                // A missing or blank key gives no badge; "T" becomes "Super+T".
                // assignDefaultWorkspacesAndBadges later replaces this value.
                val shortcutHint = if (!keybind.isNullOrBlank()) "Super+$keybind" else null

                AppInfo(
                    label = appLabel,
                    packageName = packageName,
                    className = activityName,
                    launchIntent = launchIntent,
                    icon = icon,
                    nerdGlyph = glyph,
                    hotkeyBadge = shortcutHint
                )
            } catch (e: Exception) {
                null
            }
        }

        // 2. Query system Pinned Shortcuts (App Shortcuts)
        val shortcutsList = pinnedShortcutManager.loadPinnedShortcuts(customShortcuts)

        // 3. Merge and sort alphabetically
        val combined = (regularAppsList + shortcutsList).sortedBy { it.label.lowercase() }
        
        // 4. Force map default workspaces and badges!
        assignDefaultWorkspacesAndBadges(combined, customShortcuts)
    }

    // Map default Velvador standard workspace placements dynamically based on keywords
    private fun assignDefaultWorkspacesAndBadges(
        apps: List<AppInfo>,
        customShortcuts: Map<String, String>
    ): List<AppInfo> {
        // In each when, the first matching branch wins. "Git Terminal" gets workspace 2 and
        // "Super+Enter" from the terminal rule, and "Chat GitHub" gets 3 because the chat rule
        // comes before the git rule. Unmatched apps keep their current workspace.
        return apps.map { app ->
            val label = app.label.lowercase()
            val pkg = app.packageName.lowercase()
            
            // The badge is recomputed for every entry, pinned shortcuts included. A custom key
            // wins over the terminal default, and all other entries end with no badge.
            val keybind = customShortcuts[app.packageName]
            val shortcutHint = when {
                !keybind.isNullOrBlank() -> "Super+$keybind"
                label.contains("termux") || label.contains("terminal") || pkg.contains("termux") -> "Super+Enter"
                else -> null
            }

            val workspace = when {
                label.contains("termux") || label.contains("terminal") || pkg.contains("termux") -> 2
                label.contains("chrome") || label.contains("firefox") || label.contains("browser") -> 1
                label.contains("signal") || label.contains("telegram") || label.contains("message") || label.contains("whatsapp") || label.contains("chat") -> 3
                label.contains("spotify") || label.contains("music") || label.contains("sound") || label.contains("youtube") -> 4
                label.contains("camera") || label.contains("phone") || label.contains("dialer") -> 1
                label.contains("github") || label.contains("git") || label.contains("setting") -> 2
                else -> app.workspace
            }
            app.copy(workspace = workspace, hotkeyBadge = shortcutHint)
        }
    }

    // Sort apps by usage priority from usage stats
    fun sortAppsByUsage(apps: List<AppInfo>): List<AppInfo> {
        val usageData = usageStatsService.queryRecentUsage()
        // With no usage data, the earliest keyword found in the label or package scores 1000 minus
        // its index: "Phone" scores 1000, "Settings" 987 and no match 0. Ties sort by lowercase
        // label.
        if (usageData.isEmpty()) {
            // Heuristic grouping based on presets if no statistics
            val priorityKeywords = listOf("phone", "dial", "browser", "chrome", "firefox", "message", "signal", "chat", "camera", "terminal", "termux", "music", "spotify", "settings")
            return apps.sortedWith(compareByDescending<AppInfo> {
                val labelLower = it.label.lowercase()
                val pkgLower = it.packageName.lowercase()
                val rank = priorityKeywords.indexOfFirst { key -> labelLower.contains(key) || pkgLower.contains(key) }
                if (rank >= 0) 1000 - rank else 0
            }.thenBy { it.label.lowercase() })
        }

        // Apps without metrics score 0 and sort last. For the rest, lastTimeUsed 5000 with
        // foreground time 2 scores 7000.
        return apps.sortedWith(compareByDescending<AppInfo> {
            val metrics = usageData[it.packageName]
            val recent = metrics?.lastTimeUsed ?: 0L
            val fg = metrics?.totalTimeInForeground ?: 0L
            // Composite score: last use timestamp plus weighted foreground time
            recent + (fg * 1000)
        }.thenBy { it.label.lowercase() })
    }

    // Matches standard program names to their corresponding Nerd Font Glyphs
    private fun resolveNerdGlyph(label: String, pkg: String): String {
        val labelLower = label.lowercase()
        return when {
            // Only the label is checked: "Termux" gives ">_" and everything else gives "::".
            labelLower.contains("termux") || labelLower.contains("terminal") || labelLower.contains("shell") -> ">_"
            else -> "::"
        }
    }

    /**
     * Returns true once a start was issued. Returns false when no launch intent exists or a call
     * throws.
     */
    fun launchApp(app: AppInfo): Boolean {
        return try {
            val shortId = app.shortcutId
            val shortPkg = app.shortcutPackage
            // The shortcut path needs both values non-blank and an available LauncherApps service;
            // otherwise the intent path runs.
            if (!shortId.isNullOrBlank() && !shortPkg.isNullOrBlank()) {
                val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as? android.content.pm.LauncherApps
                if (launcherApps != null) {
                    launcherApps.startShortcut(
                        shortPkg,
                        shortId,
                        null,
                        null,
                        android.os.Process.myUserHandle()
                    )
                    return true
                }
            }
            val launchIntent = app.launchIntent ?: context.packageManager.getLaunchIntentForPackage(app.packageName)
            if (launchIntent != null) {
                // Needed because the context may not be an Activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(launchIntent)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

}
