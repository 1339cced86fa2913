package org.velvador.launcher.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SecondFlagCollector(private val viewModel: LauncherViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val isActive = value
        // Same as FirstFlagCollector, but writes flagAtFirst2e instead of flagAtFirst.
        viewModel._uiState.update { it.copy(isNotificationDemoMode = isActive) }
    }
}
