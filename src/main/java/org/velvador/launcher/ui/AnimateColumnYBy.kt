package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * Animate a single column's vertical scroll by a delta (SLOT_REELS mode).
 */
suspend fun animateColumnYBy(anim: Animatable<Float, AnimationVector1D>, deltaY: Float) {
    // Relative to the column's current value, so repeated calls add up rather than reset.
    val target = anim.value + deltaY
    anim.animateTo(target, spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow))
}
