/*
 * Copies each positive emitted timestamp into the UI state's pulse trigger; zero or negative
 * values are ignored, keeping the previous trigger.
 */
package org.velvador.launcher.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PulseTriggerCollector(private val viewModel: LauncherViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (value > 0L) {
            viewModel._uiState.update { it.copy(notificationPulseTrigger = value) }
        }
    }
}
