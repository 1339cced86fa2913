/*
 * Lists three cursor styles as constants, with no data or behavior attached.
 */
package org.velvador.launcher.theme

enum class CursorStyle {
    BLOCK, BAR, UNDERLINE
}
