/*
 * Maps Super-modified key presses to launcher actions as a fixed default table keyed by
 * KeyCombination. Each entry sets only isSuper, so Ctrl, Alt and Shift stay false, and data-class
 * equality makes a press with any of them held a different key.
 */
package org.velvador.launcher.model

import android.view.KeyEvent

object DefaultShortcuts {
    /**
     * mapOf keeps the last value for a repeated key, so a duplicate combination would silently
     * replace an earlier entry. Super+1 through Super+5 select workspaces 1 to 5.
     */
    val bindings: Map<KeyCombination, ShortcutAction> = mapOf(
        KeyCombination(isSuper = true, keyCode = KeyEvent.KEYCODE_SPACE) to ShortcutAction.OPEN_ROFI_LAUNCHER,
        KeyCombination(isSuper = true, keyCode = KeyEvent.KEYCODE_ENTER) to ShortcutAction.OPEN_TERMINAL,
        KeyCombination(isSuper = true, keyCode = KeyEvent.KEYCODE_A) to ShortcutAction.FOCUS_AI_PROMPT,
        KeyCombination(isSuper = true, keyCode = KeyEvent.KEYCODE_B) to ShortcutAction.OPEN_BROWSER,
        KeyCombination(isSuper = true, keyCode = KeyEvent.KEYCODE_M) to ShortcutAction.OPEN_MESSAGING,
        KeyCombination(isSuper = true, keyCode = KeyEvent.KEYCODE_T) to ShortcutAction.CYCLE_THEME,
        KeyCombination(isSuper = true, keyCode = KeyEvent.KEYCODE_1) to ShortcutAction.SWITCH_WORKSPACE_1,
        KeyCombination(isSuper = true, keyCode = KeyEvent.KEYCODE_2) to ShortcutAction.SWITCH_WORKSPACE_2,
        KeyCombination(isSuper = true, keyCode = KeyEvent.KEYCODE_3) to ShortcutAction.SWITCH_WORKSPACE_3,
        KeyCombination(isSuper = true, keyCode = KeyEvent.KEYCODE_4) to ShortcutAction.SWITCH_WORKSPACE_4,
        KeyCombination(isSuper = true, keyCode = KeyEvent.KEYCODE_5) to ShortcutAction.SWITCH_WORKSPACE_5,
        KeyCombination(isSuper = true, keyCode = KeyEvent.KEYCODE_SLASH) to ShortcutAction.SHOW_KEYBINDINGS,
        KeyCombination(isSuper = true, keyCode = KeyEvent.KEYCODE_Q) to ShortcutAction.CLEAR_OR_DISMISS
    )
}
