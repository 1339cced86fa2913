package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

// Click handler that forwards the app's package name to [onTogglePin].
internal class TogglePinAction(
    private val onTogglePin: (String) -> Unit,
    private val app: AppInfo
) : () -> Unit {
    /**
     * Only the package name is passed, so pins are keyed by package.
     */
    override fun invoke() = onTogglePin(app.packageName)
}
