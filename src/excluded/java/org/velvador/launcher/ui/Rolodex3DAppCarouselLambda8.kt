/*
 * Holds the same twenty-five carousel arguments as a callable object taking a Composer and an Int.
 * The values are fixed at construction, and every invoke forwards them, in declaration order, to
 * carouselContent8 along with the composer and changed flags.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.SharedFlow
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.RolodexScrollMode

/**
 * Like the other holder, it implements Function2<Composer?, Int, Unit>. It differs only in which
 * content function its invoke calls, so the argument lists of the two must stay in step.
 */
internal class Rolodex3DAppCarouselLambda8(
    private val apps: List<AppInfo>,
    private val rows: Int,
    private val hiddenApps: Set<ComponentKey>,
    private val appOrder: Map<ComponentKey, Int>,
    private val enabled: Boolean,
    private val animated: Boolean,
    private val commands: SharedFlow<CarouselNavCommand>,
    private val scrollMode: RolodexScrollMode,
    private val cols: Int,
    private val onAppClick: (AppInfo) -> Unit,
    private val onAppLongClick: (AppInfo) -> Unit,
    private val onAppFocus: (AppInfo) -> Unit,
    private val onAppDrag: (AppInfo) -> Unit,
    private val onAppDrop: (AppInfo) -> Unit,
    private val onSettle: () -> Unit,
    private val onReset: () -> Unit,
    private val selectedApp: AppInfo?,
    private val onMenu: (AppInfo) -> Unit,
    private val onRefresh: () -> Unit,
    private val isEditing: Boolean,
    private val modifier: Modifier,
    private val slotWidth: Int,
    private val slotHeight: Int,
    private val padding: Int,
    private val spacing: Int
) : Function2<Composer?, Int, Unit> {
  /**
   * Pure delegation. Argument order must match carouselContent8 exactly, because swapping two
   * same-typed values such as slotWidth and slotHeight would still compile.
   */
  public override fun invoke(composer: Composer?, changed: Int): Unit = carouselContent8(apps, rows,
      hiddenApps, appOrder, enabled, animated, commands, scrollMode, cols, onAppClick, onAppLongClick,
      onAppFocus, onAppDrag, onAppDrop, onSettle, onReset, selectedApp, onMenu, onRefresh,
      isEditing, modifier, slotWidth, slotHeight, padding, spacing, composer, changed)
}
