/*
 * Names the actions a user shortcut can trigger. Workspace switching has one constant per slot,
 * one through five.
 */
package org.velvador.launcher.model

/**
 * Actions mapped to user shortcuts.
 */
enum class ShortcutAction {
    OPEN_ROFI_LAUNCHER,
    OPEN_TERMINAL,
    FOCUS_AI_PROMPT,
    OPEN_BROWSER,
    OPEN_MESSAGING,
    CYCLE_THEME,
    SWITCH_WORKSPACE_1,
    SWITCH_WORKSPACE_2,
    SWITCH_WORKSPACE_3,
    SWITCH_WORKSPACE_4,
    SWITCH_WORKSPACE_5,
    SHOW_KEYBINDINGS,
    CLEAR_OR_DISMISS
}
