/*
 * Wraps its stored app in a no-argument callback that calls onUninstallApp with it and then
 * onDismiss, in that order.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

/** Uninstalls [app] then dismisses the overlay. */
internal class UninstallAndDismissFromMenu(
    private val onUninstallApp: (AppInfo) -> Unit,
    private val app: AppInfo,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() { onUninstallApp(app); onDismiss() }
}
