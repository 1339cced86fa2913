/*
 * Springs a vertical scroll Animatable to the absolute position targetY, starting with velocity
 * vy, and suspends until the spring settles or another animation on it cancels this one.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * Animate a vertical scroll to a target value, carrying velocity.
 */
suspend fun animateScrollYTo(
    anim: Animatable<Float, AnimationVector1D>,
    targetY: Float,
    vy: Float,
) {
    // The low-bouncy spring can overshoot targetY slightly before it settles.
    anim.animateTo(
        targetValue = targetY,
        animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow),
        initialVelocity = vy,
    )
}
