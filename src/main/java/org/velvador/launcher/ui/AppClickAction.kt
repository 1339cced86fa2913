/*
 * Binds one app to two callbacks, so each invocation reports that app as clicked and then calls
 * dismiss.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

// ===== ACTION CLASSES =====

internal class AppClickAction(
    private val onAppClick: (AppInfo) -> Unit,
    private val app: AppInfo,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onAppClick(app)
        onDismiss()
    }
}
