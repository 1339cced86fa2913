/*
 * Handles key presses in the shortcut-assignment dialog. A key that resolves to a character
 * becomes the pending selection, Enter-like keys commit it, and Delete removes an existing
 * binding. Only key-down events are acted on, and returning false leaves the event unconsumed.
 */
package org.velvador.launcher.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import org.velvador.launcher.MainActivity

private class AssignShortcutKeyHandler(
    private val onSaveKey: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val currentKey: String?,
    private val onRemoveKey: () -> Unit,
    private val selectedChar: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown) return false
        val native = keyEvent.nativeKeyEvent

        // Resolve the character produced by the physical key
        val typed = MainActivity.resolvePhysicalChar(native)

        // Any key for which resolvePhysicalChar returns a character is consumed here and replaces
        // the previous selection, so the keyCode checks below run only when it returns null.
        if (typed != null) {
            selectedChar.value = typed.toString()
            return true
        } else {
            when (native.keyCode) {
                AndroidKeyEvent.KEYCODE_ENTER, AndroidKeyEvent.KEYCODE_NUMPAD_ENTER, AndroidKeyEvent.KEYCODE_DPAD_CENTER -> {
                    // Enter with nothing selected falls through to return false.
                    if (selectedChar.value.isNotBlank()) {
                        onSaveKey(selectedChar.value)
                        onDismiss()
                        return true
                    }
                }
                AndroidKeyEvent.KEYCODE_DEL -> {
                    if (currentKey != null) {
                        onRemoveKey()
                        onDismiss()
                        return true
                    }
                }
            }
        }
        return false
    }
}
