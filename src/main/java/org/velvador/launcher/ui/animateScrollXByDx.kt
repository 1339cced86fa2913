/*
 * Springs the horizontal scroll by dx from its value at call time.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

suspend fun animateScrollXByDx(animScrollX: Animatable<Float, AnimationVector1D>, dx: Float) {
    // Starts from the current velocity, so interrupted motion keeps its momentum.
    animScrollX.animateTo(animScrollX.value + dx, spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
}
