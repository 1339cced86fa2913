package org.velvador.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.velvador.launcher.model.LauncherPermissionsState
import org.velvador.launcher.theme.VelvadorTheme

// Lays out the permission request items of the first-run setup in a lazy column.
@Composable
fun PermissionsStep(
    permissionsState: LauncherPermissionsState,
    onRequestAll: () -> Unit,
    onRequestHome: () -> Unit,
    onRequestContacts: () -> Unit,
    onRequestSms: () -> Unit,
    onRequestAudio: () -> Unit,
    onRequestUsage: () -> Unit,
    onContinue: () -> Unit = {},
) {
    val theme = VelvadorTheme.current
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Requests everything through onRequestAll; the rows below let each permission be
        // requested on its own.
        item {
            SetupActionButton(
                title = "Grant runtime permissions",
                detail = "Apps, contacts, SMS, audio, and usage access.",
                onClick = onRequestAll,
                foreground = theme.primary,
                background = theme.selection,
            )
        }
        // Ready only when this launcher is the default home.
        item {
            LauncherPermissionItem(
                name = "Allow launcher app",
                status = if (permissionsState.isDefaultHome) "Default home" else "Not default home",
                ready = permissionsState.isDefaultHome,
                action = "Allow",
                onClick = onRequestHome,
            )
        }
        item {
            LauncherPermissionItem(
                name = "Optional contacts permission",
                status = if (permissionsState.contactsGranted) "Contacts allowed" else "No contacts",
                ready = permissionsState.contactsGranted,
                action = "Allow",
                onClick = onRequestContacts,
            )
        }
        // Status and ready come from smsProviderAvailable, not from a granted flag, so this row
        // reports whether the SMS provider is available.
        item {
            LauncherPermissionItem(
                name = "Optional SMS permission",
                status = if (permissionsState.smsProviderAvailable) "SMS supported" else "Not used",
                ready = permissionsState.smsProviderAvailable,
                action = "Allow",
                onClick = onRequestSms,
            )
        }
        item {
            LauncherPermissionItem(
                name = "Audio controls permission",
                status = if (permissionsState.audioGranted) "Audio allowed" else "No audio control",
                ready = permissionsState.audioGranted,
                action = "Allow",
                onClick = onRequestAudio,
            )
        }
        item {
            LauncherPermissionItem(
                name = "Usage access for Now",
                status = if (permissionsState.usageGranted) "Usage allowed" else "No app usage",
                ready = permissionsState.usageGranted,
                action = "Allow",
                onClick = onRequestUsage,
            )
        }
        // This row is fixed: it always shows "Not used", is never ready, and passes no action or
        // click handler, so no permissions state affects it.
        item { LauncherPermissionItem(name = "Notification listener for Now", status = "Not used", ready = false) }
        // Continue is never gated on the ready flags above; with the default onContinue it does
        // nothing.
        item {
            SetupActionButton(
                title = "Continue",
                detail = "Finish setup.",
                onClick = onContinue,
                foreground = theme.text,
                background = theme.panel,
            )
        }
    }
}
