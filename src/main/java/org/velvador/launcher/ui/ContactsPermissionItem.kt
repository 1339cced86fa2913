/*
 * Renders the contacts permission row by mapping LauncherPermissionsState onto a PermissionCard
 * and handing the grant action back to the caller.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composable
import org.velvador.launcher.model.LauncherPermissionsState

@Composable
internal fun ContactsPermissionItem(
    permissionsState: LauncherPermissionsState,
    onRequestContacts: () -> Unit
) {
    PermissionCard(
        icon = "📞",
        title = "Contacts Search & Dial",
        description = "Search contacts and dial numbers directly in the bottom search bar (e.g. 'call mom').",
        isGranted = permissionsState.hasContactsPermission,
        grantLabel = "Grant Contacts",
        grantedLabel = "GRANTED",
        onGrant = onRequestContacts
    )
}
