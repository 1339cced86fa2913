/*
 * Jumps the horizontal scroll by a relative delta without animating.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Snap X by deltaXCols
suspend fun snapScrollXByDelta(animScrollX: Animatable<Float, AnimationVector1D>, deltaXCols: Float) {
    // Value 3 plus delta 2 lands at 5.
    animScrollX.snapTo(animScrollX.value + deltaXCols)
}
