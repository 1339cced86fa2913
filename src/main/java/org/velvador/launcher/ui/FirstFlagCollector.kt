package org.velvador.launcher.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FirstFlagCollector(private val viewModel: LauncherViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val isActive = value
        // Mirrors every emission into flagAtFirst, including repeated identical values.
        viewModel._uiState.update { it.copy(hasNotificationPermission = isActive) }
    }
}
