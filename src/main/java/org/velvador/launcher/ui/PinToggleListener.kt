/*
 * Turns a Boolean change callback into a pin toggle for one app, sending only its package name.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

internal class PinToggleListener(
    private val onTogglePin: (String) -> Unit,
    private val app: AppInfo,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        onTogglePin(app.packageName)
    }
}
