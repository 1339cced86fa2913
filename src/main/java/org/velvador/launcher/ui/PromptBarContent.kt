/*
 * Binds the prompt input bar to launcher state: text edits, submits and arrow-key list moves go to
 * the view model, while voice input is left to the caller.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.velvador.launcher.model.SearchItem

@Composable
internal fun AnimatedVisibilityScope.PromptBarContent(
	searchItems: List<SearchItem>,
	uiState: State<LauncherUiState>,
	viewModel: LauncherViewModel,
	onStartVoiceRecognition: () -> Unit
) {
	val promptText = uiState.value.promptText
	// The conversation counts as open only when it is shown and not minimized, so a minimized
	// conversation is passed as not in conversation mode.
	val aiOpen = uiState.value.isAiConversationOpen && !uiState.value.isAiConversationMinimized
	val hasSearchItems = searchItems.isNotEmpty()
	PromptInputBar(
		value = promptText,
		onValueChange = { viewModel.onPromptChange(it) },
		onSubmit = { viewModel.onPromptSubmit() },
		onVoiceClick = onStartVoiceRecognition,
		onTimeout = {
			viewModel.onPromptChange("")
			viewModel.onPromptFocusChanged(false)
		},
		isAiConversationMode = aiOpen,
		hasSearchItems = hasSearchItems,
		onNavigateDown = { viewModel.navigateSearchList(1) },
		onNavigateUp = { viewModel.navigateSearchList(-1) },
		onEscape = {
			if (uiState.value.isAiConversationOpen && !uiState.value.isAiConversationMinimized) {
				// Escape first minimizes an expanded conversation, and state is reread when the
				// key is pressed, so a second Escape clears the prompt or overlays instead.
				viewModel.minimizeAiConversation()
			} else {
				viewModel.clearPromptOrOverlays()
			}
		},
		focusRequestId = uiState.value.promptFocusRequestId,
		onFocusChanged = { viewModel.onPromptFocusChanged(it) },
		modifier = Modifier
			.fillMaxWidth()
			.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 6.dp)
	)
}
