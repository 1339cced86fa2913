/*
 * Spins a caller-owned angle two full turns in 960 ms with fast-out-slow-in easing, then resets it
 * to 0 even on cancellation.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Spins two full turns (720°) from the current angle, then snaps back to 0. */
internal suspend fun spinPulseRotation(pulseRotation: Animatable<Float, AnimationVector1D>) {
    try {
        // The target is relative to the current angle: starting at 90 it animates to 810.
        val start = pulseRotation.value
        pulseRotation.animateTo(
            targetValue = start + 360f * 2f,
            animationSpec = tween(
                durationMillis = 960,
                easing = FastOutSlowInEasing,
            ),
        )
    } finally {
        // Resets to 0, not to start, so angles never accumulate across pulses.
        pulseRotation.snapTo(0f)
    }
}
