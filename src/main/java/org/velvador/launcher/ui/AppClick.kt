/*
 * A no-argument click handler that passes its one stored AppInfo to onAppClick.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

internal class AppClick(
    val onAppClick: (AppInfo) -> Unit,
    val app: AppInfo,
) : () -> Unit {

    override fun invoke() {
        onAppClick(app)
    }
}
