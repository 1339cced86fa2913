package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

// Springs the vertical scroll to targetY, starting from velocity vy
suspend fun animateScrollYWithVelocity(
    animScrollY: Animatable<Float, AnimationVector1D>,
    targetY: Float,
    vy: Float
) {
    // Damping 0.75 is below 1, so Y may overshoot targetY. vy carries a fling's speed over instead
    // of starting from rest.
    animScrollY.animateTo(targetY, spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow), vy)
}
