/*
 * Holds one carousel card's tilt, scale, opacity and focus state.
 */
package org.velvador.launcher.ui

data class NotificationTurntableTransform(
    val rotationX: Float,
    val scale: Float,
    val alpha: Float,
    val isFocused: Boolean,
)
