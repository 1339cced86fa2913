/*
 * Springs a float Animatable by dy relative to its current value.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

suspend fun animateByDy(anim: Animatable<Float, AnimationVector1D>, dy: Float) {
    // Suspends until it settles; value 100 with dy 40 targets 140.
    anim.animateTo(anim.value + dy, spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
}
