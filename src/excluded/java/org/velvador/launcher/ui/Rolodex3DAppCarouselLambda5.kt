/*
 * Wraps twenty-five carousel arguments in an object that can later be called as a function of a
 * Composer and an Int. The constructor captures the values once. Each invoke then passes all of
 * them, in declaration order, to carouselContent5, followed by the composer and the changed flags
 * it was given.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.SharedFlow
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.model.RolodexScrollMode

/**
 * Implements Function2, so an instance fits wherever a (Composer?, Int) -> Unit is expected. All
 * fields are vals, so repeated calls pass the same references.
 */
internal class Rolodex3DAppCarouselLambda5(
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
   * Adds no logic of its own. The result is whatever carouselContent5 returns, and composer and
   * changed are passed through unchanged as the last two arguments.
   */
  public override fun invoke(composer: Composer?, changed: Int): Unit = carouselContent5(apps, rows,
      hiddenApps, appOrder, enabled, animated, commands, scrollMode, cols, onAppClick, onAppLongClick,
      onAppFocus, onAppDrag, onAppDrop, onSettle, onReset, selectedApp, onMenu, onRefresh,
      isEditing, modifier, slotWidth, slotHeight, padding, spacing, composer, changed)
}
