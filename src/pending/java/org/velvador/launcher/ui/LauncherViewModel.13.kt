package org.velvador.launcher.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.CuratedTechFeeds
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.NewsArticle
import org.velvador.launcher.model.NewsFeed
import org.velvador.launcher.model.SettingsRepository
import org.velvador.launcher.model.UserSettings

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepository = SettingsRepository(application)

    private val _uiState = MutableStateFlow(LauncherUiState())

    fun toggleLikeArticle(article: NewsArticle) {
        val currentSettings = _uiState.value.userSettings
        val isLiked = currentSettings.likedArticleIds.contains(article.id)
        
        val newLikedIds = currentSettings.likedArticleIds.toMutableSet()
        val newLikedSources = currentSettings.likedSources.toMutableSet()
        val newLikedKeywords = currentSettings.likedKeywords.toMutableSet()
        
        // Unliking removes only the id. Sources and keywords learned from the earlier like stay in
        // the sets, so the ranking boost outlives the like.
        if (isLiked) {
            newLikedIds.remove(article.id)
            addTerminalMessage(MessageType.SYSTEM, "Unliked: ${article.title.take(30)}...")
        } else {
            newLikedIds.add(article.id)
            if (article.sourceName.isNotBlank()) {
                newLikedSources.add(article.sourceName)
            }
            // Every keyword from the title is kept on a like, while a dislike keeps only the first
            // two.
            newLikedKeywords.addAll(extractKeywords(article.title))
            addTerminalMessage(MessageType.SUCCESS, "Liked: ${article.title.take(30)}... (+similar content)")
            showToast("Liked! Showing more like this.")
        }
        
        // Settings are saved before the state update so the stored copy matches what ranking uses
        // next.
        val newSettings = currentSettings.copy(
            likedArticleIds = newLikedIds,
            likedSources = newLikedSources,
            likedKeywords = newLikedKeywords
        )
        settingsRepository.saveSettings(newSettings)
        
        _uiState.update { state ->
            val sorted = rankAndFilterArticles(state.newsArticles, newSettings)
            state.copy(
                userSettings = newSettings,
                newsArticles = sorted
            )
        }
    }

    /**
     * This is not a toggle. Repeat dislikes of the same article change nothing, since every field
     * is a set. Liked sets are left as they are.
     */
    fun dislikeArticle(article: NewsArticle) {
        val currentSettings = _uiState.value.userSettings
        
        val newDislikedIds = currentSettings.dislikedArticleIds.toMutableSet()
        val newDislikedSources = currentSettings.dislikedSources.toMutableSet()
        val newDislikedKeywords = currentSettings.dislikedKeywords.toMutableSet()
        
        newDislikedIds.add(article.id)
        if (article.sourceName.isNotBlank()) {
            newDislikedSources.add(article.sourceName)
        }
        newDislikedKeywords.addAll(extractKeywords(article.title).take(2))
        
        val newSettings = currentSettings.copy(
            dislikedArticleIds = newDislikedIds,
            dislikedSources = newDislikedSources,
            dislikedKeywords = newDislikedKeywords
        )
        settingsRepository.saveSettings(newSettings)
        
        _uiState.update { state ->
            val sorted = rankAndFilterArticles(state.newsArticles, newSettings)
            state.copy(
                userSettings = newSettings,
                newsArticles = sorted
            )
        }
        
        addTerminalMessage(MessageType.SYSTEM, "Hidden: ${article.title.take(30)}... (-less from ${article.sourceName})")
        showToast("Hidden. Showing less from ${article.sourceName}.")
    }

    fun toggleMixedFeedUrl(feedUrl: String) {
        val currentSettings = _uiState.value.userSettings
        val current = currentSettings.mixedFeedUrls.toMutableSet()
        
        // The set holds each URL at most once, so a second toggle of the same URL removes it.
        val isAdding = if (current.contains(feedUrl)) {
            current.remove(feedUrl)
            false
        } else {
            current.add(feedUrl)
            true
        }
        
        val newSettings = currentSettings.copy(
            mixedFeedUrls = current
        )
        settingsRepository.saveSettings(newSettings)
        _uiState.update { it.copy(userSettings = newSettings) }
        
        // Find feed name for terminal log
        val feedName = (CuratedTechFeeds.allFeeds + _uiState.value.customNewsFeeds)
            .find { it.url == feedUrl }?.name ?: feedUrl
            
        val actionText = if (isAdding) "Added to Curated Mix" else "Removed from Curated Mix"
        addTerminalMessage(MessageType.SYSTEM, "$actionText: $feedName")
        
        // The mix can be stored either as the literal "curated_mix" or as the curated mix feed's
        // URL. Both trigger a reload, and both reload under the literal key.
        if (_uiState.value.userSettings.selectedNewsFeedUrl == "curated_mix" || _uiState.value.userSettings.selectedNewsFeedUrl == CuratedTechFeeds.curatedMixFeed.url) {
            loadNewsArticles("curated_mix", forceRefresh = true)
        }
    }

    fun selectNewsFeed(feed: NewsFeed) {
        val newSettings = _uiState.value.userSettings.copy(
            selectedNewsFeedUrl = feed.url,
            selectedNewsFeedName = feed.name
        )
        settingsRepository.saveSettings(newSettings)
        _uiState.update { it.copy(userSettings = newSettings) }
        loadNewsArticles(feed.url, forceRefresh = true)
        addTerminalMessage(MessageType.SYSTEM, "Active tech feed: ${feed.name}")
    }

    fun refreshNewsFeed() {
        loadNewsArticles(_uiState.value.userSettings.selectedNewsFeedUrl, forceRefresh = true)
        addTerminalMessage(MessageType.SYSTEM, "Refreshing ${_uiState.value.userSettings.selectedNewsFeedName} feed...")
    }

    fun addCustomNewsFeed(name: String, url: String) {
        val feed = NewsFeed(
            name = name,
            url = url,
            category = "Custom",
            isCustom = true
        )
        val currentCustom = _uiState.value.customNewsFeeds.toMutableList()
        // Remove any existing feed with the same url
        currentCustom.removeAll { it.url == url }
        currentCustom.add(0, feed) // put newest at top
        
        // Serialize the list to JSON for the saved settings
        val serializedArr = JSONArray()
        // The whole list is written again each time. isCustom is not among the stored fields.
        currentCustom.forEach { f ->
            val obj = JSONObject()
            obj.put("name", f.name)
            obj.put("url", f.url)
            obj.put("description", f.description)
            obj.put("category", f.category)
            serializedArr.put(obj)
        }
        
        // A newly added feed also becomes the selected feed.
        val newSettings = _uiState.value.userSettings.copy(
            selectedNewsFeedUrl = url,
            selectedNewsFeedName = name,
            customNewsFeedSerializedList = serializedArr.toString()
        )
        settingsRepository.saveSettings(newSettings)
        _uiState.update { 
            it.copy(
                userSettings = newSettings, 
                customNewsFeeds = currentCustom
            ) 
        }
        loadNewsArticles(url, forceRefresh = true)
        addTerminalMessage(MessageType.SYSTEM, "Added custom feed: $name")
    }

    fun openNewsArticle(article: NewsArticle) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(article.link)).apply {
                // Starting an activity from the Application context rather than an Activity needs
                // NEW_TASK, or Android throws.
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            getApplication<Application>().startActivity(intent)
            addTerminalMessage(MessageType.SYSTEM, "Opened: ${article.title.take(35)}...")
        } catch (e: Exception) {
            // This catches the case where no installed app can handle the link, along with any
            // other launch failure.
            addTerminalMessage(MessageType.ERROR, "Could not open link: ${e.message}")
        }
    }

    fun toggleSuper() {
        _uiState.update { it.copy(isSuperActive = !it.isSuperActive) }
    }

    fun setSuperActive(active: Boolean) {
        _uiState.update { it.copy(isSuperActive = active) }
    }

    fun logSystemMessage(text: String) {
        addTerminalMessage(MessageType.SYSTEM, text)
    }

    fun openAppLauncher() {
        _uiState.update {
            it.copy(
                filteredApps = it.allApps,
                isAppLauncherOpen = true,
                isAppDrawerOpen = false,
                isRofiOpen = false
            )
        }
    }

    fun dismissAppLauncher() {
        _uiState.update { it.copy(isAppLauncherOpen = false, isAppDrawerOpen = false, isRofiOpen = false) }
    }

    /**
     * Rofi and the app drawer are other names for the one launcher state, so opening or dismissing
     * any of them affects all three flags.
     */
    fun openRofi() {
        openAppLauncher()
    }

    fun dismissRofi() {
        dismissAppLauncher()
    }

    fun openAppDrawer() {
        openAppLauncher()
    }

    fun dismissAppDrawer() {
        dismissAppLauncher()
    }

    fun openAssignShortcut(app: AppInfo) {
        _uiState.update { it.copy(assignShortcutApp = app) }
    }

    fun dismissAssignShortcut() {
        _uiState.update { it.copy(assignShortcutApp = null) }
    }

    fun openThemePicker(initialTab: Int = 0) {
        _uiState.update { it.copy(isThemePickerOpen = true, themePickerTab = initialTab) }
        // Matched wallpapers are loaded again on every open.
        loadMatchedWallpapers()
    }

    fun dismissThemePicker() {
        _uiState.update { it.copy(isThemePickerOpen = false) }
    }

    fun openFirstRunSetup(step: Int = 1) {
        _uiState.update { it.copy(isFirstRunSetupOpen = true, firstRunStep = step) }
    }

    fun dismissFirstRunSetup() {
        // Dismissing counts as finishing setup, so firstRunCompleted is saved even if the steps
        // were skipped.
        updateUserSettings(_uiState.value.userSettings.copy(firstRunCompleted = true))
        _uiState.update { it.copy(isFirstRunSetupOpen = false) }
    }

    fun openNewsFeedPicker() {
        _uiState.update { it.copy(isNewsFeedPickerOpen = true) }
    }

    fun dismissNewsFeedPicker() {
        _uiState.update { it.copy(isNewsFeedPickerOpen = false) }
    }

}
