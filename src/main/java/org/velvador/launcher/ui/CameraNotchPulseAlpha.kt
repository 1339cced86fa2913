/*
 * Runs one opacity pulse on a caller-owned Animatable: snap to 1, then fade linearly to 0 over 960
 * ms.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/** Flashes to full opacity, then fades out linearly and ends at 0. */
internal suspend fun fadePulseAlpha(pulseAlpha: Animatable<Float, AnimationVector1D>) {
    try {
        pulseAlpha.snapTo(1f)
        pulseAlpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = 960,
                easing = LinearEasing,
            ),
        )
    } finally {
        // Runs even when the fade is cancelled, so alpha is never left partway, for example stuck
        // at 0.5.
        pulseAlpha.snapTo(0f)
    }
}
