/*
 * Drives a caller-owned scale Animatable through a damped overshoot. Five sequential tweens
 * alternate above and below 1 with shrinking amplitude and total 960 ms. A finally block forces
 * the scale back to 1.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Plays a single bouncy scale pulse (≈0.96 s) and always settles back at 1.
 */
internal suspend fun animatePulseScale(pulseScale: Animatable<Float, AnimationVector1D>) {
    try {
        // Each animateTo suspends until it finishes, so the stages run strictly in order:
        // 240+180+200+160+180 = 960 ms.
        pulseScale.animateTo(
            1.38f,
            animationSpec = tween(
                durationMillis = 240,
                easing = FastOutSlowInEasing,
            ),
        )
        pulseScale.animateTo(
            0.92f,
            animationSpec = tween(
                durationMillis = 180,
                easing = FastOutSlowInEasing,
            ),
        )
        pulseScale.animateTo(
            1.18f,
            animationSpec = tween(
                durationMillis = 200,
                easing = FastOutSlowInEasing,
            ),
        )
        pulseScale.animateTo(
            0.98f,
            animationSpec = tween(
                durationMillis = 160,
                easing = FastOutSlowInEasing,
            ),
        )
        pulseScale.animateTo(
            1f,
            animationSpec = tween(
                durationMillis = 180,
                easing = FastOutSlowInEasing,
            ),
        )
    } finally {
        // Also runs on cancellation, so an interrupted bounce never leaves the scale at, say,
        // 1.38.
        pulseScale.snapTo(1f)
    }
}
