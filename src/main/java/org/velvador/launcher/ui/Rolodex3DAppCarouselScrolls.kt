/*
 * Standalone suspend versions of the collector's left, right and up moves. Each reads the current
 * value of the Animatable it receives and rounds one step away to a whole slot. It then suspends
 * until the spring finishes or a newer animation on the same Animatable interrupts it.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import org.velvador.launcher.model.RolodexScrollMode

internal suspend fun stepLeft(animScrollX: Animatable<Float, AnimationVector1D>) {
  // Uses the same spring as the collector, and the rounded target always lands on a whole slot.
  animScrollX.animateTo(targetValue = Math.round(animScrollX.value - 1f).toFloat(), animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow))
}

/**
 * Mirror of stepLeft: from 4.4 the target is round(5.4) = 5.
 */
internal suspend fun stepRight(animScrollX: Animatable<Float, AnimationVector1D>) {
  animScrollX.animateTo(targetValue = Math.round(animScrollX.value + 1f).toFloat(), animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow))
}

/**
 * Moves up one slot. With SLOT_REELS only the centered column's Animatable moves, and otherwise
 * the shared vertical one does. animScrollX is read but never animated.
 */
internal suspend fun stepUp(
    scrollMode: RolodexScrollMode,
    animScrollX: Animatable<Float, AnimationVector1D>,
    cols: Int,
    colScrollY: List<Animatable<Float, AnimationVector1D>>,
    animScrollY: Animatable<Float, AnimationVector1D>
){
  if (scrollMode == RolodexScrollMode.SLOT_REELS) {
      // Column under the center, wrapped into [0, cols)
      val centeredCol = ((Math.round(animScrollX.value) % cols) + cols) % cols
      // Skipped when colScrollY lacks that column. A cols value of zero makes the modulo above
      // throw ArithmeticException.
      colScrollY.getOrNull(centeredCol)?.let { s ->
        s.animateTo(
            targetValue = Math.round(s.value - 1f).toFloat(),
            animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow),
        )
      }
  }
  else {
    // Same rounding as the horizontal steps, so the vertical position always settles on a whole
    // row.
    animScrollY.animateTo(
        targetValue = Math.round(animScrollY.value - 1f).toFloat(),
        animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow),
    )
  }
}
