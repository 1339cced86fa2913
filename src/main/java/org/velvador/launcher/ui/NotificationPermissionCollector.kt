package org.velvador.launcher.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NotificationPermissionCollector(private val viewModel: LauncherViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Mirrors every emission into hasNotificationPermission, including repeated identical values.
        viewModel._uiState.update { it.copy(hasNotificationPermission = value) }
    }
}
