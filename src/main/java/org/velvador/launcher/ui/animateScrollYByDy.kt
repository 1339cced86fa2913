/*
 * Springs the vertical scroll by dy from its value at call time.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

suspend fun animateScrollYByDy(animScrollY: Animatable<Float, AnimationVector1D>, dy: Float) {
    // Value 200 with dy -50 targets 150; suspends until it settles.
    animScrollY.animateTo(animScrollY.value + dy, spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
}
