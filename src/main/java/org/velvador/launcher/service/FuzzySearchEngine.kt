package org.velvador.launcher.service

import org.velvador.launcher.model.AppInfo

/**
 * Fuzzy search engine for app filtering.
 * Higher scores indicate better matches.
 */
object FuzzySearchEngine {

    data class ScoredApp(val app: AppInfo, val score: Int)

    fun search(query: String, apps: List<AppInfo>, limit: Int = 20): List<AppInfo> {
        val trimmedQuery = query.trim().lowercase()

        /**
         * An empty or blank query lists every app instead: pinned first, then most used, then
         * alphabetically, still capped at limit.
         */
        if (trimmedQuery.isEmpty()) {
            return apps.sortedWith(
                compareByDescending<AppInfo> { it.isPinned }
                    .thenByDescending { it.usageCount }
                    .thenBy { it.label.lowercase() }
            ).take(limit)
        }

        return apps
            .map { app -> ScoredApp(app, calculateScore(trimmedQuery, app)) }
            .filter { it.score > 0 }
            .sortedByDescending { it.score }
            .map { it.app }
            .take(limit)
    }

    private fun calculateScore(query: String, app: AppInfo): Int {
        val label = app.label.lowercase()
        var score = 0

        // Exact match (highest priority)
        if (label == query) score += 1000

        // Starts with query
        if (label.startsWith(query)) score += 600

        // Word boundary matches
        val words = label.split(" ", "-", "_").filter { it.isNotBlank() }
        for (word in words) {
            if (word.startsWith(query)) {
                score += 450
                break
            }
        }

        // Initial letter matches (for "fu" matching "Files Utility")
        val initials = words.mapNotNull { it.firstOrNull() }.joinToString("")
        if (initials.startsWith(query)) score += 350

        // Contains query
        val idx = label.indexOf(query)
        if (idx >= 0) {
            // Earlier matches score higher: index 0 gives 200, index 4 gives 180, and index 20 or
            // later gives 100.
            score += 200 - (idx * 5).coerceAtMost(100)
        }

        // Sequential character matching (fuzzy)
        var queryIndex = 0
        var consecutive = 0
        for (i in label.indices) {
            // Greedy in-order match where each run of adjacent hits grows the bonus: "fi" in
            // "files" gives 15 + 20 = 35.
            if (queryIndex < query.length && label[i] == query[queryIndex]) {
                queryIndex++
                consecutive++
                score += 10 + (consecutive * 5)
            } else {
                consecutive = 0
            }
        }

        // All query characters found?
        if (queryIndex != query.length && score <= 100) {
            return 0 // No match
        }

        // Boosts for pinned and frequently used apps
        if (score > 0) {
            if (app.isPinned) score += 50
            score += (app.usageCount * 2).coerceAtMost(100)
        }

        return score
    }
}
