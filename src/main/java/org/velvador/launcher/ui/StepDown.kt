/*
 * Moves one whole step and snaps the result to an integer position, either on the column that the
 * rounded horizontal scroll selects or on the global vertical scroll.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import org.velvador.launcher.model.RolodexScrollMode

/**
 * Advance scroll by one step.
 * In [RolodexScrollMode.SLOT_REELS] mode, scrolls the focused column's Y axis.
 * In other modes, scrolls the global Y axis.
 */
suspend fun stepDown(
    scrollMode: RolodexScrollMode,
    animScrollX: Animatable<Float, AnimationVector1D>,
    cols: Int,
    colScrollY: List<Animatable<Float, AnimationVector1D>>,
    animScrollY: Animatable<Float, AnimationVector1D>,
) {
    if (scrollMode == RolodexScrollMode.SLOT_REELS) {
        // Wraps even negative positions into the range 0 to cols-1. With cols 4 and X -1.3, the
        // round gives -1, -1 % 4 is -1, and adding 4 then taking % 4 gives 3. cols must be above
        // 0.
        val colIdx = (((Math.round(animScrollX.value) % cols) + cols)) % cols
        // If no column sits at that index, the step does nothing.
        colScrollY.getOrNull(colIdx)?.let { anim ->
            val target = Math.round(anim.value + 1f).toFloat()
            anim.animateTo(target, spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow))
        }
    } else {
        // Rounding value + 1 gives the next integer position: from 2.3 the target is 3, but from
        // 2.6 it is 4.
        val target = Math.round(animScrollY.value + 1f).toFloat()
        animScrollY.animateTo(target, spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow))
    }
}
