/*
 * Describes a key press as modifier flags plus a key code, compared by value.
 */
package org.velvador.launcher.model

data class KeyCombination(
    val isSuper: Boolean = false,
    val isCtrl: Boolean = false,
    val isAlt: Boolean = false,
    val isShift: Boolean = false,
    val keyCode: Int
)
