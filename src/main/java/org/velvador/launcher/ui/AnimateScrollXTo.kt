/*
 * Springs the horizontal scroll to the absolute position targetX, starting with velocity vx, and
 * suspends until the spring settles or another animation on it cancels this one.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * Animate horizontal scroll to a target value.
 */
suspend fun animateScrollXTo(
    animScrollX: Animatable<Float, AnimationVector1D>,
    targetX: Float,
    vx: Float,
) {
    // With vx the motion starts already moving, while 0 starts from rest.
    animScrollX.animateTo(
        targetValue = targetX,
        animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow),
        initialVelocity = vx,
    )
}
