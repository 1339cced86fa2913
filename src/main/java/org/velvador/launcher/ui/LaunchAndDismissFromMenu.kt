/*
 * A no-argument callback that passes its stored app to onAppClick and then calls onDismiss, so
 * dismissal always follows the launch.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

/** Launches [app] then dismisses the overlay. */
internal class LaunchAndDismissFromMenu(
    private val onAppClick: (AppInfo) -> Unit,
    private val app: AppInfo,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() { onAppClick(app); onDismiss() }
}
