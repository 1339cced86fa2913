/*
 * Applies each emitted theme as the current theme in the view model's UI state, unless a theme
 * preview is active.
 */
package org.velvador.launcher.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.velvador.launcher.theme.VelvadorThemeDefinition

internal class ThemeCollector(private val viewModel: LauncherViewModel) : FlowCollector<VelvadorThemeDefinition> {
    override suspend fun emit(value: VelvadorThemeDefinition) {
        viewModel._uiState.update {
            // While previewing, the incoming theme is dropped, not held for later.
            if (it.previewingPalettyTheme == null) {
                it.copy(currentTheme = value)
            } else {
                it
            }
        }
    }
}
