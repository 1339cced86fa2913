package org.velvador.launcher.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.velvador.launcher.agent.AgentEngine
import org.velvador.launcher.model.AiChatMessage
import org.velvador.launcher.model.ChatSender
import org.velvador.launcher.model.MessageType
import org.velvador.launcher.service.AiUsageTracker

class LauncherViewModel(application: Application) : AndroidViewModel(application) {
    
    val agentEngine: AgentEngine
    private val aiUsageTracker: AiUsageTracker

    // ==========================================
    // Internal Reactive State Flow
    // ==========================================
    private val _uiState: MutableStateFlow<LauncherUiState>
    
    fun showAiStats() {
        val statsReport = aiUsageTracker.stats.formatDetailedReport()
        addTerminalMessage(MessageType.SYSTEM, statsReport)
    }
    
    fun onVoiceInputResult(speechQuery: String) {
        val trimmed = speechQuery.trim()
        // Whitespace-only speech is dropped here, so it never reaches the terminal or the
        // conversation.
        if (trimmed.isNotEmpty()) {
            addTerminalMessage(MessageType.USER, "voice: $trimmed")
            executeAiQuery(trimmed)
        }
    }
    
    fun openAiConversation() {
        _uiState.update {
            it.copy(
                filteredApps = emptyList(),
                commandSuggestions = emptyList(),
                aiConversationOpen = true,
                aiConversationMinimized = false
            )
        }
    }
    
    fun minimizeAiConversation() {
        _uiState.update {
            it.copy(
                aiConversationMinimized = true
            )
        }
    }
    
    fun expandAiConversation() {
        _uiState.update {
            it.copy(
                aiConversationMinimized = false,
                aiConversationOpen = true
            )
        }
    }
    
    /**
     * Closing keeps the message history; only clearAiConversation empties it.
     */
    fun closeAiConversation() {
        _uiState.update {
            it.copy(
                aiConversationOpen = false,
                aiConversationMinimized = false,
                aiConversationQuery = ""
            )
        }
    }
    
    fun clearAiConversation() {
        _uiState.update {
            it.copy(
                aiConversationMessages = emptyList()
            )
        }
        addTerminalMessage(MessageType.SYSTEM, "AI conversation history cleared.")
    }
    
    fun executeAiQuery(query: String) {
        val trimmedQuery = query.trim()
        // A blank query returns before any state changes, so no empty message or loading flag is
        // ever added.
        if (trimmedQuery.isBlank()) return

        // Add user message immediately
        val userMsg = AiChatMessage(
            sender = ChatSender.USER,
            text = trimmedQuery
        )
        // The user message is added before the engine call so it shows while the reply is pending.
        _uiState.update {
            val newMessages = it.aiConversationMessages + userMsg
            it.copy(
                aiConversationQuery = "",
                aiConversationOpen = true,
                aiConversationMinimized = false,
                aiConversationMessages = newMessages,
                aiConversationLoading = true
            )
        }

        viewModelScope.launch {
            // Also add to system terminal
            addTerminalMessage(MessageType.USER, "? $trimmedQuery")
            addTerminalMessage(MessageType.SYSTEM, "Thinking (${_uiState.value.userSettings.aiModel})...")
            // Read after the update above, so the history passed to the engine already ends with
            // this query.
            val currentConversation = _uiState.value.aiConversationMessages
            val responseContent = agentEngine.executeQuery(trimmedQuery, _uiState.value.allApps, currentConversation)
            val agentMsg = AiChatMessage(
                sender = ChatSender.AGENT,
                text = responseContent,
                modelUsed = _uiState.value.userSettings.aiModel
            )
            // The reply is added to the latest message list, not to currentConversation, so a
            // clear or another query during the wait is kept.
            _uiState.update {
                val finalMessages = it.aiConversationMessages + agentMsg
                it.copy(
                    aiConversationLoading = false,
                    aiConversationMessages = finalMessages
                )
            }
            addTerminalMessage(MessageType.AGENT, responseContent)
        }
    }

}
