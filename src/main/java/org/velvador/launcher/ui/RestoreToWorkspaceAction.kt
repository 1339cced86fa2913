/*
 * Binds one app so that calling it with no arguments passes that app to onRestoreToWorkspace.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

internal class RestoreToWorkspaceAction(
    private val onRestoreToWorkspace: (AppInfo) -> Unit,
    private val app: AppInfo
) : () -> Unit {
    override fun invoke() = onRestoreToWorkspace(app)
}
