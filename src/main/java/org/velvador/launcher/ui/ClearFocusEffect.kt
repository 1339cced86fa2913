/*
 * Drops focus and hides the soft keyboard each time the given flag changes.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

@Composable
internal fun ClearFocusEffect(
	shouldClearFocus: Boolean,
	focusManager: FocusManager,
	keyboardController: SoftwareKeyboardController?
) {
	// Runs on first composition and on every change of the key, whether to true or false.
	LaunchedEffect(shouldClearFocus) {
		focusManager.clearFocus()
		keyboardController?.hide()
	}
}
