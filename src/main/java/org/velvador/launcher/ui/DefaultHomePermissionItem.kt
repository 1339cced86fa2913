/*
 * Renders the default-home role row by mapping LauncherPermissionsState onto a PermissionCard and
 * handing the grant action to onRequestHome.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composable
import org.velvador.launcher.model.LauncherPermissionsState

@Composable
internal fun DefaultHomePermissionItem(
    permissionsState: LauncherPermissionsState,
    onRequestHome: () -> Unit
) {
    PermissionCard(
        icon = "⌂",
        title = "Default Home Launcher",
        description = "Sets as primary launcher so the Home button or gestures return here.",
        isGranted = permissionsState.isDefaultHome,
        grantLabel = "Set Default Home",
        grantedLabel = "ACTIVE DEFAULT",
        onGrant = onRequestHome
    )
}
