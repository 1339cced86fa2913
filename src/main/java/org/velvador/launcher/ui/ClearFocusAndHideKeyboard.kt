/*
 * A suspending action that clears focus through the FocusManager and then hides the software
 * keyboard.
 */
package org.velvador.launcher.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal class ClearFocusAndHideKeyboard(
    val focusManager: FocusManager,
    val keyboardController: SoftwareKeyboardController?,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is unused, and a null keyboardController skips only the hide step.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        focusManager.clearFocus()
        keyboardController?.hide()
    }
}
