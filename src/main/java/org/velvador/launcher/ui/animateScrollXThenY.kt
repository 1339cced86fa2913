/*
 * Moves the horizontal and vertical scroll to absolute targets in sequence, each with the same
 * slightly bouncy spring.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

// Springs X to its target first, then Y
suspend fun animateScrollXThenY(
    animScrollX: Animatable<Float, AnimationVector1D>,
    targetX: Float,
    animScrollY: Animatable<Float, AnimationVector1D>,
    targetY: Float
) {
    animScrollX.animateTo(targetX, spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
    // Runs only after X settles; if X's animation is cancelled, this line is never reached.
    animScrollY.animateTo(targetY, spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
}
