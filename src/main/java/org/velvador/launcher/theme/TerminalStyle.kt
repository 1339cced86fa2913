/*
 * Immutable terminal-screen settings, with a default for every field so partial construction
 * works.
 */
package org.velvador.launcher.theme

data class TerminalStyle(
    val promptPrefix: String = "❯ ",
    val showNeofetch: Boolean = true,
    val asciiArtType: String = "arch",
    val cursorStyle: CursorStyle = CursorStyle.BLOCK,
    val fontSizeSp: Int = 13,
)
