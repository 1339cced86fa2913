package org.velvador.launcher.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.velvador.launcher.model.CuratedTechFeeds
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.NewsArticle
import org.velvador.launcher.model.UserSettings
import org.velvador.launcher.service.NewsFeedService

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var newsFeedService: NewsFeedService

    private lateinit var _uiState: MutableStateFlow<LauncherUiState>

    private lateinit var NEWS_STOP_WORDS: Set<String>

    fun loadNewsArticles(feedUrl: String? = null, forceRefresh: Boolean = false) {
        val url = feedUrl ?: _uiState.value.userSettings.selectedNewsFeedUrl
        val name = _uiState.value.userSettings.selectedNewsFeedName
        viewModelScope.launch {
            // The previous error is cleared at the start so a stale message never shows beside the
            // loading state.
            _uiState.update { it.copy(isNewsLoading = true, newsError = null) }
            try {
                // The curated mix merges the user's selected feeds (or the defaults) into one list
                val mixMode = (url == "curated_mix" || url == CuratedTechFeeds.getCuratedMixFeed().url)
                val fetched = if (mixMode) {
                    val settings = _uiState.value.userSettings
                    val selUrls = settings.mixedFeedUrls
                    val effective = selUrls.ifEmpty { CuratedTechFeeds.defaultMixedFeedUrls }
                    val pool = _uiState.value.customNewsFeeds + CuratedTechFeeds.getAllFeeds()
                    // Custom feeds come first in the pool, so on a shared URL distinctBy keeps the
                    // custom entry.
                    val chosen = pool.filter { effective.contains(it.url) }.distinctBy { it.url }
                    // If none of the effective URLs matches a known feed, the first six pool feeds
                    // are fetched so the mix is never empty.
                    val list = chosen.ifEmpty { pool.take(6) }
                    newsFeedService.fetchMixedFeeds(list, forceRefresh)
                } else {
                    newsFeedService.fetchFeed(url, name, forceRefresh)
                }
                val ranked = rankAndFilterArticles(fetched, _uiState.value.userSettings)
                _uiState.update {
                    it.copy(
                        isNewsLoading = false, newsArticles = ranked,
                        newsError = if (ranked.isEmpty()) "No articles returned from feed." else null
                    )
                }
            } catch (e: Exception) {
                // A null exception message falls back to a generic text, so the error shown is
                // never null after a failure.
                _uiState.update { it.copy(isNewsLoading = false, newsError = e.message ?: "Failed to fetch news feed") }
            }
        }
    }

    private fun extractKeywords(title: String): Set<String> {
        // Keeps words over three characters that are not stop words, from the first five such
        // words only. Duplicates collapse, so the set may hold fewer than five.
        return title.lowercase()
            .split(Regex("[^a-zA-Z0-9]+"))
            .filter { it.length > 3 && !NEWS_STOP_WORDS.contains(it) }
            .take(5).toSet()
    }

    // Drops disliked articles, scores the rest by likes and sorts by score, then newest first
    private fun rankAndFilterArticles(articles: List<NewsArticle>, settings: UserSettings): List<NewsArticle> {
        val disLinks = settings.dislikedArticleIds
        val disSrcs = settings.dislikedSources
        val disKws = settings.dislikedKeywords
        val likedLinks = settings.likedArticleIds
        val likedSrcs = settings.likedSources
        val likedKws = settings.likedKeywords
        return articles
            .filter { a -> !disLinks.contains(a.id) }
            .filter { a -> disSrcs.none { it.equals(a.sourceName, true) } }
            .filter { a -> disKws.none { kw -> a.title.contains(kw, true) } }
            .map { article ->
                val isLiked = likedLinks.contains(article.id)
                var score = 0
                if (isLiked) score += 200
                if (likedSrcs.any { it.equals(article.sourceName, true) }) score += 60
                // Liked keywords must equal a whole title word, while disliked keywords match any
                // substring of the title.
                val kws = article.title.lowercase().split(Regex("[^a-zA-Z0-9]+"))
                val kwMatches = likedKws.count { kws.contains(it.lowercase()) }
                // Example: a liked article from a liked source whose title holds two liked
                // keywords scores 200 + 60 + 2 * 25 = 310.
                score += kwMatches * 25
                // isDisliked is always false here because disliked articles were already filtered
                // out.
                article.copy(isLiked = isLiked, isDisliked = false, score = score)
            }
            .sortedWith { a, b ->
                if (a.score != b.score) b.score.compareTo(a.score)
                else newsFeedService.parseDateToMillis(b.pubDate).compareTo(newsFeedService.parseDateToMillis(a.pubDate))
            }
    }

    private fun handleWorkspaceCommand(subCommand: String, arg: String) {
        val ws = _uiState.value.activeWorkspace
        when (subCommand.lowercase()) {
            "remove" -> {
                if (arg.isBlank()) { addTerminalMessage(MessageType.ERROR, "Usage: :ws remove <app name>"); return }
                // Apps in the current workspace are searched first. The first partial label or
                // package match wins.
                val app = _uiState.value.currentWorkspaceApps.find { it.label.contains(arg, true) || it.packageName.contains(arg, true) }
                    ?: _uiState.value.allApps.find { it.label.contains(arg, true) || it.packageName.contains(arg, true) }
                if (app != null) removeAppFromWorkspace(ws, app)
                else addTerminalMessage(MessageType.ERROR, "App not found: $arg")
            }
            "restore" -> {
                if (arg.isBlank()) { addTerminalMessage(MessageType.ERROR, "Usage: :ws restore <app name>"); return }
                val app = _uiState.value.allApps.find { it.label.contains(arg, true) || it.packageName.contains(arg, true) }
                if (app != null) restoreAppToWorkspace(ws, app)
                else addTerminalMessage(MessageType.ERROR, "App not found: $arg")
            }
            "reset" -> resetWorkspaceExcluded(arg.toIntOrNull())
            "list" -> {
                val map = _uiState.value.userSettings.workspaceExcludedPackages
                // A map holding only empty sets counts as nothing removed.
                if (map.isEmpty() || map.values.all { it.isEmpty() }) addTerminalMessage(MessageType.SYSTEM, "No preset apps removed from any workspace.")
                else {
                    addTerminalMessage(MessageType.SYSTEM, "Removed preset apps per workspace:")
                    map.forEach { (workspace, set) ->
                        if (set.isNotEmpty()) {
                            // A package that matches no app in allApps is listed by its package
                            // name.
                            val labels = set.map { pkg -> _uiState.value.allApps.find { it.packageName == pkg }?.label ?: pkg }
                            addTerminalMessage(MessageType.SYSTEM, "  WS $workspace: ${labels.joinToString(", ")}")
                        }
                    }
                }
            }
            else -> {
                addTerminalMessage(MessageType.SYSTEM, "Workspace commands:")
                addTerminalMessage(MessageType.SYSTEM, "  :ws remove <app>   - Remove app from current workspace")
                addTerminalMessage(MessageType.SYSTEM, "  :ws restore <app>  - Restore removed app to current workspace")
                addTerminalMessage(MessageType.SYSTEM, "  :ws reset [1..3]   - Reset removed apps (current or all)")
                addTerminalMessage(MessageType.SYSTEM, "  :ws list           - Show list of removed apps")
            }
        }
    }

}
