/*
 * Bridges launcher state into the AI conversation panel: it reads the messages, the thinking flag
 * and the chosen model and provider, and turns each panel action into a view model call.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

@Composable
internal fun AnimatedVisibilityScope.AiConversationContent(
	uiState: State<LauncherUiState>,
	viewModel: LauncherViewModel
) {
	val aiConversationMessages = uiState.value.aiConversationMessages
	val aiThinking = uiState.value.isAiThinking
	val aiModel = uiState.value.userSettings.aiModel
	val aiProvider = uiState.value.userSettings.aiProvider
	// Tapping a suggestion runs it straight away as a new AI query.
	AiConversationBox(
		messages = aiConversationMessages,
		isThinking = aiThinking,
		activeModel = aiModel,
		activeProvider = aiProvider,
		onMinimize = { viewModel.minimizeAiConversation() },
		onClose = { viewModel.closeAiConversation() },
		onClear = { viewModel.clearAiConversation() },
		onSuggestion = { viewModel.executeAiQuery(it) },
		modifier = Modifier.fillMaxSize()
	)
}
