/*
 * Pairs a ClockSubWidget with the change callback; each no-argument invocation passes that same
 * widget to the callback.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.ClockSubWidget

internal class ClockSubWidgetSelectAction(
    private val onClockSubWidgetChange: (ClockSubWidget) -> Unit,
    private val widget: ClockSubWidget
) : () -> Unit {
  override fun invoke() = onClockSubWidgetChange(widget)
}
