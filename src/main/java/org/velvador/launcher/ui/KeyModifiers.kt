/*
 * Adds a Modifier extension that watches key events in the preview phase, before child elements
 * receive them, and maps four keys to a dismiss callback.
 */
package org.velvador.launcher.ui

import android.view.KeyEvent
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import org.velvador.launcher.MainActivity

// Dismiss on key-down of Home, Back, Escape or Move Home, hiding the keyboard first
fun Modifier.dismissOnHomeOrEscape(onDismiss: () -> Unit): Modifier {
    return this.onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyDown) {
            when (event.nativeKeyEvent.keyCode) {
                KeyEvent.KEYCODE_HOME,
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_ESCAPE,
                KeyEvent.KEYCODE_MOVE_HOME -> {
                    MainActivity.instance?.hideKeyboard()
                    onDismiss()
                    // True consumes the event so nothing further handles it; key-up events and any
                    // other key return false and pass on.
                    true
                }
                else -> false
            }
        } else false
    }
}
