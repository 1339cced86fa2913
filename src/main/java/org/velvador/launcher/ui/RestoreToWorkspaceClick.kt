package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

/** Restores [app] to the workspace. */
internal class RestoreToWorkspaceClick(private val onRestoreToWorkspace: (AppInfo) -> Unit, private val app: AppInfo) : () -> Unit { override fun invoke() { onRestoreToWorkspace(app) } }
