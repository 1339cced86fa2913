/*
 * Holds the tilt, scale, opacity and focus flag for one carousel card.
 */
package org.velvador.launcher.ui

internal data class TurntableTransform(
    val rotationX: Float,
    val scale: Float,
    val alpha: Float,
    val isFocused: Boolean,
)
