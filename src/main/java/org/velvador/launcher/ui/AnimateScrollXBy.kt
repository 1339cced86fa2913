/*
 * Springs the horizontal scroll forward by deltaX from its current position and suspends until the
 * motion settles.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * Animate horizontal scroll by a delta.
 */
suspend fun animateScrollXBy(animScrollX: Animatable<Float, AnimationVector1D>, deltaX: Float) {
    // The target comes from the live value, so a call made mid-animation adds deltaX to wherever
    // the scroll is at that moment.
    val target = animScrollX.value + deltaX
    animScrollX.animateTo(target, spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow))
}
