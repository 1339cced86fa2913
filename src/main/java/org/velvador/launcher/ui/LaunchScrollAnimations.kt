package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.velvador.launcher.model.RolodexScrollMode

/**
 * Launch scroll animations on the given scope.
 *
 * - [scrollMode] determines whether the Y movement applies to the global
 *   scroll (other modes) or just the target column (SLOT_REELS).
 */
fun CoroutineScope.launchScrollAnimations(
    scrollMode: RolodexScrollMode,
    colScrollY: List<Animatable<Float, AnimationVector1D>>,
    targetCol: Int,
    animScrollX: Animatable<Float, AnimationVector1D>,
    deltaX: Float,
    deltaY: Float,
    animScrollY: Animatable<Float, AnimationVector1D>,
) {
    // Each axis runs in its own coroutine, so X and Y move together and this returns at once.
    launch { animateScrollXBy(animScrollX, deltaX) }
    if (scrollMode == RolodexScrollMode.SLOT_REELS) {
        // If targetCol has no animation, only X moves.
        colScrollY.getOrNull(targetCol)?.let { anim ->
            launch { animateColumnYBy(anim, deltaY) }
        }
    } else {
        launch { animateScrollYBy(animScrollY, deltaY) }
    }
}
