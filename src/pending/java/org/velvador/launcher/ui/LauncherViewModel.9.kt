package org.velvador.launcher.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.velvador.launcher.agent.AgentEngine
import org.velvador.launcher.model.AiChatMessage
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.ChatSender
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.SettingsRepository
import org.velvador.launcher.service.AppDiscoveryService
import org.velvador.launcher.service.NotificationHubService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LauncherViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsRepository = SettingsRepository(application)
    private val appDiscoveryService = AppDiscoveryService(application)
    val notificationHubService = NotificationHubService(application)
    val agentEngine = AgentEngine(application)

    // Single source of truth for the UI state
    private val _uiState = MutableStateFlow(LauncherUiState())

    fun executeWhatsUpSummary(filterQuery: String) {
        val cleanFilter = filterQuery.trim()
        // For example, a filter of "  mail " gives ":whatsup mail", and a blank filter gives
        // ":whatsup".
        val commandText = if (cleanFilter.isNotBlank()) ":whatsup $cleanFilter" else ":whatsup"
        
        // Check notification permission
        if (!notificationHubService.isPermissionGranted()) {
            addTerminalMessage(MessageType.COMMAND, commandText)
            addTerminalMessage(MessageType.ERROR, "\u2836 Notification Listener permission required. Opening Settings...")
            openNotificationListenerSettings()
            return
        }
        
        // Add user command and show thinking state
        val userMessage = AiChatMessage(sender = ChatSender.USER, content = commandText)
        // The state is updated before the coroutine starts, so the input clears and the thinking
        // indicator shows at once.
        _uiState.update { it.copy(
            termuxCommand = "",
            aiConversationMessages = it.aiConversationMessages + userMessage,
            isAgentThinking = true,
            isChatModeActive = true,
            isShowRemindersActive = false
        ) }
        
        viewModelScope.launch {
            addTerminalMessage(MessageType.USER, commandText)
            addTerminalMessage(MessageType.SYSTEM, "\u2836 Reading active notifications...")
            
            val hub = notificationHubService
            var notifications = hub.getFreshNotifications()
            
            // Filter
            if (cleanFilter.isNotBlank()) {
                // Matching ignores case. subText is checked only when it is non-null and
                // non-blank.
                notifications = notifications.filter { notif ->
                    notif.appName.contains(cleanFilter, ignoreCase = true) ||
                    notif.title.contains(cleanFilter, ignoreCase = true) ||
                    notif.text.contains(cleanFilter, ignoreCase = true) ||
                    notif.subText?.takeIf { it.isNotBlank() }?.contains(cleanFilter, ignoreCase = true) == true
                }
            }
            
            // This branch must clear isAgentThinking itself, because it returns before the normal
            // reply path runs.
            if (notifications.isEmpty()) {
                val noResultsText = if (cleanFilter.isNotBlank()) {
                    "\u2836 No active notifications matching \"$cleanFilter\"."
                } else {
                    "\u2836 No active notifications to summarize."
                }
                
                val agentMsg = AiChatMessage(
                    sender = ChatSender.AGENT,
                    content = noResultsText,
                    modelName = _uiState.value.userSettings.aiModel
                )
                
                _uiState.update { state ->
                    state.copy(
                        aiConversationMessages = state.aiConversationMessages + agentMsg,
                        isAgentThinking = false
                    )
                }
                addTerminalMessage(MessageType.SYSTEM, noResultsText)
                return@launch
            }
            
            addTerminalMessage(MessageType.SYSTEM, "\u2836 Summarizing ${notifications.size} notifications (${_uiState.value.userSettings.aiModel})...")
            
            val notificationListBuilder = StringBuilder()
            // Each notification becomes one numbered line, and blank parts are omitted. For
            // example: "2. [Chat] Title: text (sub) - time".
            notifications.forEachIndexed { index, item ->
                notificationListBuilder.append("${index + 1}. [${item.appName}]")
                if (item.title.isNotBlank()) {
                    notificationListBuilder.append(" ${item.title}:")
                }
                if (item.text.isNotBlank()) {
                    notificationListBuilder.append(" ${item.text}")
                }
                if (!item.subText.isNullOrBlank()) {
                    notificationListBuilder.append(" (${item.subText})")
                }
                if (item.formattedTime.isNotBlank()) {
                    notificationListBuilder.append(" - ${item.formattedTime}")
                }
                notificationListBuilder.append("\n")
            }
            
            val englishPrompt = buildString {
                append("You are an executive mobile notification assistant on Velvador OS.\n")
                append("Your task is to summarize the following active device notifications for the user concisely and accurately.\n")
                append("\n")
                append("CRITICAL INSTRUCTION - DO NOT ASSUME:\n")
                append("- Stick STRICTLY and EXCLUSIVELY to the explicit facts, application names, senders, and message contents provided in the notification list below.\n")
                append("- DO NOT assume, extrapolate, speculate, or deduce user intentions, feelings, external context, calendar events, or unmentioned details.\n")
                append("- If a message or notification text is brief or vague, summarize it literally as given without guessing what it refers to.\n")
                append("- Group the summary logically by application or communication type.\n")
                append("- Use tactile Braille bullets (e.g. \u2836, \u2871, \u2877) instead of emojis. Never use emoji icons.\n")
                append("- At the very end of your response, you MUST include these exact two lines:\n")
                // The count here matches the list below and the sourceSummary passed to
                // queryDirect.
                append("[Sources: Android Notifications (${notifications.size} active)]\n")
                append("[Assumptions: None]\n")
                append("\n")
                append("Active Notifications (${notifications.size}):\n")
                append(notificationListBuilder.toString())
            }
            
            // Pass the conversation history without the current command
            val cleanHistory = _uiState.value.aiConversationMessages.filter { it.content != commandText }
            // queryDirect runs inside viewModelScope, so it is cancelled when the ViewModel is
            // cleared. isAgentThinking is reset only after it returns.
            val responseText = agentEngine.queryDirect(
                basePrompt = englishPrompt,
                history = cleanHistory,
                contextSummary = "None",
                sourceSummary = "Android Notifications (${notifications.size} active)"
            )
            
            // modelName is read when the reply arrives, so it reflects the setting at that moment.
            val responseMsg = AiChatMessage(
                sender = ChatSender.AGENT,
                content = responseText,
                modelName = _uiState.value.userSettings.aiModel
            )
            
            _uiState.update { state ->
                state.copy(
                    aiConversationMessages = state.aiConversationMessages + responseMsg,
                    isAgentThinking = false
                )
            }
            addTerminalMessage(MessageType.AGENT, responseText)
        }
    }

    fun launchApp(app: AppInfo) {
        val packageName = app.packageName
        // The launch is recorded before the attempt, whether or not the launch then succeeds.
        settingsRepository.recordAppLaunch(packageName)
        
        val success = appDiscoveryService.launchApp(app)
        if (success) {
            addTerminalMessage(MessageType.APP_LAUNCH, "${app.label} [${app.packageName}]")
            // Clear state (return to dashboard)
            _uiState.update { it.copy(
                isAppDrawerVisible = false,
                isWebSearchModalVisible = false,
                isCtrlPResultModalVisible = false,
                filteredApps = emptyList(),
                termuxCommand = ""
            ) }
        } else {
            addTerminalMessage(MessageType.ERROR, "Failed to launch ${app.label}")
        }
    }

    // Custom App Shortcuts assignment and persistence
    fun saveCustomShortcut(app: AppInfo, keyChar: String) {
        // For example, " p " becomes "P".
        val normalizedKey = keyChar.trim().uppercase()
        // The previous holder of this key must be found before assignShortcut overwrites the
        // mapping. Keys match case-insensitively, and the app's own entry is skipped. If that
        // package is not in allApps, oldApp stays null and the plain "Assigned" message is shown.
        val oldApp = _uiState.value.userSettings.customAppShortcuts.entries
            .find { it.value.equals(normalizedKey, ignoreCase = true) && it.key != app.packageName }
            ?.let { (pkg, _) -> _uiState.value.allApps.find { it.packageName == pkg } }
        
        settingsRepository.assignShortcut(app.packageName, normalizedKey)
        // Settings are reloaded from the repository rather than patched in memory, so the UI shows
        // what was stored.
        val settings = settingsRepository.loadSettings()
        _uiState.update { it.copy(
            userSettings = settings,
            assigningKeyAppInfo = null
        ) }
        
        // Refresh apps to reflect the new shortcut
        refreshApps()
        
        if (oldApp != null) {
            addTerminalMessage(MessageType.SUCCESS, "Reassigned [${settings.superKey.name}+$normalizedKey] to ${app.label} (unmapped from ${oldApp.label})")
        } else {
            addTerminalMessage(MessageType.SUCCESS, "Assigned [${settings.superKey.name}+$normalizedKey] -> ${app.label}")
        }
    }

    fun removeCustomShortcut(app: AppInfo) {
        // Removal passes an empty key to assignShortcut. Settings are then reloaded so the state
        // matches storage.
        settingsRepository.assignShortcut(app.packageName, "")
        val settings = settingsRepository.loadSettings()
        _uiState.update { it.copy(
            userSettings = settings,
            assigningKeyAppInfo = null
        ) }
        refreshApps()
        addTerminalMessage(MessageType.SYSTEM, "Removed shortcut for ${app.label}")
    }
}
