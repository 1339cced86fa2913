package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

/** Calls the key-assignment handler for [app]. */
internal class AssignKeyFromMenu(
    private val onAssignKeyClick: (AppInfo) -> Unit,
    private val app: AppInfo,
) : () -> Unit {
    /**
     * This only calls the handler and never dismisses the overlay.
     */
    override fun invoke() { onAssignKeyClick(app) }
}
