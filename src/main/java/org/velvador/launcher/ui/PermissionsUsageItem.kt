/*
 * Renders the usage-stats permission row of a lazy list: a list item invokes this object with its
 * scope, and it hands the usage-stats grant flag and request callback to the shared
 * PermissionCard.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.velvador.launcher.model.LauncherPermissionsState

// Usage stats permission card
internal class PermissionsUsageItem(
    private val permissionsState: LauncherPermissionsState,
    private val onRequestUsage: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The scope argument is unused; isGranted is read from permissionsState each time invoke
        // runs.
        PermissionCard(
            icon = "📊",
            title = "App Usage Stats",
            description = "Sorts apps by recent usage and screen time instead of static alphabetical listing.",
            isGranted = permissionsState.hasUsageStatsPermission,
            grantLabel = "Enable in Settings",
            grantedLabel = "GRANTED",
            onGrant = onRequestUsage
        )
    }
}
