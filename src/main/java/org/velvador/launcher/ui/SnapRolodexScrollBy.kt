/*
 * Instantly shifts rolodex scroll positions by a drag delta: the horizontal offset always moves,
 * and the vertical offset moves either one column's reel or the shared grid.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.velvador.launcher.model.RolodexScrollMode

internal fun CoroutineScope.snapRolodexScrollBy(
    scrollMode: RolodexScrollMode,
    colScrollY: List<Animatable<Float, AnimationVector1D>>,
    col: Int,
    animScrollX: Animatable<Float, AnimationVector1D>,
    dx: Float,
    dy: Float,
    animScrollY: Animatable<Float, AnimationVector1D>
) {
    // Snaps run in separately launched coroutines, so this returns before they apply.
    launch { animScrollX.snapTo(animScrollX.value + dx) }
    // In slot-reel mode each column scrolls on its own reel; otherwise the whole grid scrolls.
    if (scrollMode == RolodexScrollMode.SLOT_REELS) {
        // A column index out of range skips the vertical move.
        colScrollY.getOrNull(col)?.let { reel -> launch { reel.snapTo(reel.value + dy) } }
    } else {
        launch { animScrollY.snapTo(animScrollY.value + dy) }
    }
}
