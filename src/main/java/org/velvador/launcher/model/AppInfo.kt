package org.velvador.launcher.model

import android.content.Intent
import android.graphics.drawable.Drawable

data class AppInfo(
    val label: String,
    val packageName: String,
    val className: String,
    val launchIntent: Intent? = null,
    val icon: Drawable? = null,
    val nerdGlyph: String = "::",
    val hotkeyBadge: String? = null,
    val usageCount: Int = 0,
    val workspace: Int = 1,
    val isPinned: Boolean = false,
    val shortcutId: String? = null,
    val shortcutPackage: String? = null
) {
    /**
     * Checks whether this app's label matches a search query.
     */
    fun matchesQuery(query: String): Boolean {
        // A blank query matches every app, so an empty search lists everything.
        if (query.isBlank()) return true
        // Trimming keeps stray spaces out of the fuzzy step below.
        val q = query.trim().lowercase()
        val l = label.lowercase()

        // 1. Basic starting match
        if (l.startsWith(q)) return true

        // 2. Split by spaces or symbols and verify word starts
        val words = l.split(" ", "_", "-").filter { it.isNotBlank() }
        // Words are split only on space, underscore and hyphen, so "camelCase" counts as one word.
        if (words.any { it.startsWith(q) }) return true

        // 3. Initials abbreviation match (e.g. "ig" for "Inertia Greetd")
        val initials = words.mapNotNull { it.firstOrNull()?.lowercaseChar() }.joinToString("")
        if (initials.startsWith(q)) return true

        // 4. Substring contains match
        if (l.contains(q)) return true

        // 5. Fuzzy sequential match (e.g. "qrs" for "QR Scanner")
        var qIdx = 0
        for (char in l) {
            // q is never empty here because blank queries returned earlier. The loop returns as
            // soon as qIdx reaches q.length, so q[qIdx] stays in range. For example, "qrs" matches
            // "qr scanner" through q, r, then the s of scanner.
            if (char == q[qIdx]) {
                qIdx++
                if (qIdx == q.length) return true
            }
        }

        return false
    }

}
