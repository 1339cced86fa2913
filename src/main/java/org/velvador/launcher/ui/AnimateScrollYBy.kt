package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * Animate global vertical scroll by a delta (modes other than SLOT_REELS).
 */
suspend fun animateScrollYBy(animScrollY: Animatable<Float, AnimationVector1D>, deltaY: Float) {
    // Relative to the current value; the result is not snapped to a whole step.
    val target = animScrollY.value + deltaY
    animScrollY.animateTo(target, spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow))
}
