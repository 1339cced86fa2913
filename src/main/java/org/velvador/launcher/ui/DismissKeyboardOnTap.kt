package org.velvador.launcher.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController

// Double tap focuses the prompt; a single tap drops focus and clears a non-empty prompt.
fun Modifier.dismissKeyboardOnTap(
	viewModel: LauncherViewModel,
	focusManager: FocusManager,
	hasHardwareKeyboard: Boolean,
	keyboardController: SoftwareKeyboardController?,
	uiState: State<LauncherUiState>
): Modifier = pointerInput(viewModel, hasHardwareKeyboard) {
	// Keyed on viewModel and the keyboard flag only, so uiState.value is read at tap time rather than captured when the
	// modifier was built.
	detectTapGestures(
		onDoubleTap = {
			viewModel.focusPrompt()
		},
		onTap = {
			focusManager.clearFocus()
			if (!hasHardwareKeyboard) {
				// With a hardware keyboard only focus is dropped and the soft keyboard is left
				// alone.
				keyboardController?.hide()
			}
			if (uiState.value.promptText.isNotEmpty()) {
				viewModel.clearPromptOrOverlays()
			}
		}
	)
}
