/*
 * Jumps both scroll axes by relative deltas at once, with no animation.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Snap X by deltaXCols, then Y by deltaYRows
suspend fun snapScrollByDeltas(
    animScrollX: Animatable<Float, AnimationVector1D>,
    deltaXCols: Float,
    animScrollY: Animatable<Float, AnimationVector1D>,
    deltaYRows: Float
) {
    // snapTo cancels any running X animation; Y shifts only after X.
    animScrollX.snapTo(animScrollX.value + deltaXCols)
    animScrollY.snapTo(animScrollY.value + deltaYRows)
}
