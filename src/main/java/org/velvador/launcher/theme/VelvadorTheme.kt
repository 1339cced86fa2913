package org.velvador.launcher.theme

import androidx.compose.runtime.Composable

/**
 * Shortcuts into LocalVelvadorTheme; getters are composable, so they read whichever theme encloses
 * the caller.
 */
object VelvadorTheme {
    val current: VelvadorThemeDefinition
        @Composable
        get() = LocalVelvadorTheme.current

    val colors: VelvadorColors
        @Composable
        get() = LocalVelvadorTheme.current.colors

    val style: VelvadorStyle
        @Composable
        get() = LocalVelvadorTheme.current.style

    val terminal: TerminalStyle
        @Composable
        get() = LocalVelvadorTheme.current.terminalStyle
}
