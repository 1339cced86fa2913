/*
 * Turns carousel navigation commands into spring animations on the scroll positions. PREV and NEXT
 * move the horizontal position. UP and DOWN move either the centered column's own Animatable or
 * the shared vertical one, depending on the scroll mode. LAUNCH_CENTERED passes the centered app
 * to onAppClick.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.flow.FlowCollector
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.RolodexScrollMode

internal class Rolodex3DAppCarouselNavCollector(
    private val animScrollX: Animatable<Float, AnimationVector1D>,
    private val scrollMode: RolodexScrollMode,
    private val cols: Int,
    private val colScrollY: List<Animatable<Float, AnimationVector1D>>,
    private val animScrollY: Animatable<Float, AnimationVector1D>,
    private val apps: List<AppInfo>,
    private val rows: Int,
    private val onAppClick: (AppInfo) -> Unit
) : FlowCollector<CarouselNavCommand> {
  /**
   * emit suspends until the spring settles or is interrupted. A sequential collect therefore
   * handles one command at a time, in arrival order.
   */
  public override suspend fun emit(command: CarouselNavCommand): Unit {
    // Any command not matched below is ignored.
    when (command) {
      CarouselNavCommand.PREV -> {
        // Rounding after the step gives a whole-slot target even mid-animation. From 2.6 the
        // target is round(1.6) = 2, and from 3.0 it is also 2.
        animScrollX.animateTo(Math.round(animScrollX.value - 1f).toFloat(), spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
      }
      CarouselNavCommand.NEXT -> {
        animScrollX.animateTo(Math.round(animScrollX.value + 1f).toFloat(), spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
      }
      CarouselNavCommand.UP -> {
        // In slot-reel mode only the centered column scrolls. cols must be non-zero here, or the
        // modulo throws ArithmeticException. Example: a scroll of -1.2 with 4 columns rounds to
        // -1, and -1 % 4 + 4 gives column 3.
        if (scrollMode == RolodexScrollMode.SLOT_REELS) {
          // Column under the center, wrapped into [0, cols)
          val centeredCol = ((Math.round(animScrollX.value) % cols) + cols) % cols
          // getOrNull makes the step a no-op when colScrollY has no entry for that column.
          colScrollY.getOrNull(centeredCol)?.let { s ->
            s.animateTo(Math.round(s.value - 1f).toFloat(), spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
          }
        }
        else {
          // Math.round rounds halves upward, so from -0.5 the target is round(-1.5) = -1.
          animScrollY.animateTo(Math.round(animScrollY.value - 1f).toFloat(), spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
        }
      }
      CarouselNavCommand.DOWN -> {
        if (scrollMode == RolodexScrollMode.SLOT_REELS) {
          // Column under the center, wrapped into [0, cols)
          val centeredCol = ((Math.round(animScrollX.value) % cols) + cols) % cols
          colScrollY.getOrNull(centeredCol)?.let { s ->
            s.animateTo(Math.round(s.value + 1f).toFloat(), spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
          }
        }
        else {
          animScrollY.animateTo(Math.round(animScrollY.value + 1f).toFloat(), spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
        }
      }
      CarouselNavCommand.LAUNCH_CENTERED -> {
        // A null result launches nothing.
        currentlyCenteredApp(apps, animScrollX, cols, scrollMode, colScrollY, animScrollY, rows)?.let {
          app -> onAppClick(app) }
      }
      else -> {}
    }
  }
}
