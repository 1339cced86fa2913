/*
 * Renders the calendar permission row of a lazy list: a list item invokes this object with its
 * scope, and it hands the calendar grant flag and request callback to the shared PermissionCard.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.velvador.launcher.model.LauncherPermissionsState

// Calendar permission card
internal class PermissionsCalendarItem(
    private val permissionsState: LauncherPermissionsState,
    private val onRequestCalendar: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The scope argument is unused; isGranted is read from permissionsState each time invoke
        // runs.
        PermissionCard(
            icon = "⠶",
            title = "Calendar Events Access",
            description = "Displays upcoming calendar events directly on the modular clock widget.",
            isGranted = permissionsState.hasCalendarPermission,
            grantLabel = "Grant Calendar",
            grantedLabel = "GRANTED",
            onGrant = onRequestCalendar
        )
    }
}
