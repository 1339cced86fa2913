/*
 * Binds one app to a selection callback as a no-argument function that calls it.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

class AppSelectAction(
    private val onAppSelected: (AppInfo) -> Unit,
    private val app: AppInfo
) : () -> Unit {
    override fun invoke() {
        onAppSelected(app)
    }
}
