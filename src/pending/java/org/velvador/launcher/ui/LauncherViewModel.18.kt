package org.velvador.launcher.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.velvador.launcher.MainActivity
import org.velvador.launcher.agent.AgentEngine
import org.velvador.launcher.model.AiChatMessage
import org.velvador.launcher.model.AiModelProvider
import org.velvador.launcher.model.ChatSender
import org.velvador.launcher.model.ClockSubWidget
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.model.TerminalMessage
import org.velvador.launcher.service.AlarmService
import org.velvador.launcher.service.CalendarEventService
import org.velvador.launcher.theme.ThemeConfigManager

class LauncherViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var alarmService: AlarmService
    private lateinit var calendarEventService: CalendarEventService
    private lateinit var themeConfigManager: ThemeConfigManager
    private lateinit var agentEngine: AgentEngine
    private lateinit var _uiState: MutableStateFlow<LauncherUiState>

    
    // Sub-widget methods
    fun openClockSubWidget(widget: ClockSubWidget) {
        when (widget) {
            ClockSubWidget.NONE -> {}
            ClockSubWidget.ALARM -> alarmService.openAlarms()
            ClockSubWidget.CALENDAR -> {
                if (!calendarEventService.hasPermission()) {
                    requestCalendarPermission()
                } else {
                    // With no event info, 0L is passed as the event id.
                    calendarEventService.openCalendar(_uiState.value.calendarEventInfo?.eventId ?: 0L)
                }
            }
            ClockSubWidget.NEWS -> {
                val firstArticle = _uiState.value.newsArticles.firstOrNull()
                if (firstArticle != null) {
                    openNewsArticle(firstArticle)
                } else {
                    // With no cached articles, the selected feed is force-refreshed instead of
                    // opening anything.
                    loadNewsArticles(_uiState.value.userSettings.selectedNewsFeedUrl, forceRefresh = true)
                }
            }
            ClockSubWidget.SURF -> onSurfClick()
        }
    }
    fun cycleTheme() {
        themeConfigManager.cycleNextTheme()
    }
    fun openKeybindings() {
        _uiState.update { it.copy(showKeybindings = true) }
    }
    fun dismissKeybindings() { _uiState.update { it.copy(showKeybindings = false) } }
    fun clearPromptOrOverlays() {
        _uiState.update { it.copy(promptText = "", rofiResults = emptyList(), appDrawerApps = emptyList(), showTerminal = false, showRofi = false, showAppDrawer = false, showAppLauncher = false, showKeybindings = false, showThemePicker = false, showNewsFeedPicker = false, appPendingRemoval = null, assigningShortcutApp = null, pendingActionCommand = null, showClockSubWidgetSelector = false, isSmsMode = false, smsReplyAddress = null, rofiSelectedIndex = 0, drawerSelectedIndex = 0, isPromptFocused = false) }
    }

    private var lastWorkspaceCycleTime = 0L

    fun cycleWorkspace() {
        val now = SystemClock.uptimeMillis()
        // Calls less than 200 ms after the last accepted cycle are ignored. Uptime is monotonic,
        // so wall-clock changes cannot block or repeat a cycle.
        if (now - lastWorkspaceCycleTime >= 200L) {
            lastWorkspaceCycleTime = now
            // Workspaces 1 to 4 advance by one, so 4 goes to 5. Any value outside 1..4, including
            // 5, wraps to 1, giving the cycle 1→2→3→4→5→1.
            val nextWorkspace = if (_uiState.value.activeWorkspace in 1..4) _uiState.value.activeWorkspace + 1 else 1
            switchWorkspace(nextWorkspace, showPopup = true)
        }
    }
    fun handleHomeButton(cycleWorkspaceIfOnHome: Boolean = true) {
        // Computed before clearPromptOrOverlays() runs, because clearing resets these flags and
        // would make every press look like "nothing was open".
        val isNonWorkspaceOverlay = _uiState.value.run {
            showAppLauncher || showRofi || showThemePicker || showKeybindings ||
            showFirstRunSetup || showAppDrawer || showNewsFeedPicker ||
            appPendingRemoval != null || assigningShortcutApp != null || isAiConversationOpen ||
            isSmsMode || promptText.isNotEmpty()
        }
        clearPromptOrOverlays()
        MainActivity.instance?.hideKeyboard()
        // clearPromptOrOverlays() leaves isAiConversationOpen untouched, so the conversation is
        // closed here separately.
        if (_uiState.value.isAiConversationOpen) closeAiConversation()

        // One press only closes what was open. Cycling happens only on a press where nothing was
        // open.
        if (isNonWorkspaceOverlay) return

        // Nothing was open, so cycle to the next workspace
        if (cycleWorkspaceIfOnHome) {
            cycleWorkspace()
        }
    }
    fun dismissAllModalsAndReturnHome() {
        // First, hide any modals without cycling
        handleHomeButton(cycleWorkspaceIfOnHome = false)
        // Then, directly switch to workspace 1 (home) instead of cycling
        if (_uiState.value.activeWorkspace != 1) {
            switchWorkspace(1)
        }
    }
    fun focusPrompt() { _uiState.update { it.copy(isPromptFocused = true, keyboardDismissTime = System.currentTimeMillis()) } }
    fun onPromptFocusChanged(focused: Boolean) {
        _uiState.update {
            it.copy(
                isPromptFocused = focused
            )
        }
    }
    fun focusAiPrompt() {
        if (_uiState.value.isAiConversationOpen && _uiState.value.isAiConversationMinimized) { expandAiConversation() }
        else if (!_uiState.value.isAiConversationOpen) { openAiConversation() }
        // With the Rocket.Chat provider the prompt starts with "!agy ". Other providers start
        // empty.
        val prefix = if (_uiState.value.userSettings.aiProvider == AiModelProvider.ROCKETCHAT) "!agy " else ""
        _uiState.update { it.copy(isPromptFocused = true, promptText = prefix, keyboardDismissTime = System.currentTimeMillis()) }
    }

    // Rocket.Chat chat
    fun sendRocketChatMessage(message: String, channel: String = "development") {
        val trimmed = message.trim()
        // Blank or whitespace-only input returns before any state change.
        if (trimmed.isBlank()) return
        // The "#channel" prefix appears only in the displayed copy. The engine receives the bare
        // trimmed text.
        val msg = AiChatMessage(sender = ChatSender.USER, text = "#$channel $trimmed")
        // The user message and loading flag are set before the coroutine starts, so they show at
        // once while the send is in flight.
        _uiState.update { it.copy(promptText = "", isAiConversationOpen = true, isAiConversationMinimized = false, aiConversationIsLoading = true, aiConversationMessages = it.aiConversationMessages + msg) }
        viewModelScope.launch {
            addTerminalMessage(MessageType.SYSTEM, "Sending to Rocket.Chat #$channel...")
            val response = getAgentEngine().sendToRocketChat(trimmed, channel)
            val aiMsg = AiChatMessage(sender = ChatSender.AGENT, text = response, actionCommand = "RocketChat:#$channel")
            _uiState.update { it.copy(aiConversationMessages = it.aiConversationMessages + aiMsg, aiConversationIsLoading = false) }
            addTerminalMessage(MessageType.AGENT, response)
        }
    }
    fun fetchRocketChatLastMessage(channel: String = "development") {
        // No user message is added here; only the agent's reply is appended.
        _uiState.update { it.copy(promptText = "", isAiConversationOpen = true, isAiConversationMinimized = false, aiConversationIsLoading = true) }
        viewModelScope.launch {
            addTerminalMessage(MessageType.SYSTEM, "Fetching latest message from #$channel...")
            val response = getAgentEngine().getRocketChatLastMessage(channel)
            val aiMsg = AiChatMessage(sender = ChatSender.AGENT, text = response, actionCommand = "RocketChat:#$channel")
            _uiState.update { it.copy(aiConversationMessages = it.aiConversationMessages + aiMsg, aiConversationIsLoading = false) }
            addTerminalMessage(MessageType.AGENT, response)
        }
    }

    // Agent terminal messages
    private fun addTerminalMessage(type: MessageType, content: String) {
        val msg = TerminalMessage(type = type, content = content)
        // Only the newest 50 entries are kept. With 50 stored, adding one drops the oldest.
        _uiState.update { current -> current.copy(terminalMessages = (current.terminalMessages + msg).takeLast(50)) }
    }

}
