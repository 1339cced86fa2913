/*
 * Writes each Boolean the collected flow emits into the view model's UI state as
 * isNotificationDemoMode, keeping other fields.
 */
package org.velvador.launcher.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NotificationDemoModeCollector(private val viewModel: LauncherViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Same as NotificationPermissionCollector, but writes isNotificationDemoMode.
        viewModel._uiState.update { it.copy(isNotificationDemoMode = value) }
    }
}
