/*
 * Holds one ClockSubWidget with a change callback, so calling it without arguments reports exactly
 * that widget.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.ClockSubWidget

internal class ClockSubWidgetRowSelectAction(
    private val onClockSubWidgetChange: (ClockSubWidget) -> Unit,
    private val widget: ClockSubWidget
) : () -> Unit {
  override fun invoke() = onClockSubWidgetChange(widget)
}
