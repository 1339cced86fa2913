/*
 * Binds one app so that calling it with no arguments passes that app to onRemoveFromWorkspace.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

internal class RemoveFromWorkspaceAction(
    private val onRemoveFromWorkspace: (AppInfo) -> Unit,
    private val app: AppInfo
) : () -> Unit {
    override fun invoke() = onRemoveFromWorkspace(app)
}
