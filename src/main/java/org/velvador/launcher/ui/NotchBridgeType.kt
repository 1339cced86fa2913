/*
 * Lists the three horizontal positions: left, center and right.
 */
package org.velvador.launcher.ui

enum class NotchBridgeType {
    LEFT,
    CENTER,
    RIGHT
}
