/*
 * Shows the workspace popup HUD while the launcher UI state carries a popup message, and routes
 * dismissal to the view model.
 */
package org.velvador.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class LauncherScreenWorkspacePopupContent(
    private val uiState: State<LauncherUiState>,
    private val viewModel: LauncherViewModel,
) {
    @Composable
    operator fun invoke(scopeForWorkspacePopup: AnimatedVisibilityScope) {
        // Reading the state here recomposes on change, so a null message removes the HUD.
        uiState.value.workspacePopupMessage?.let { message ->
            WorkspacePopupHud(
                message = message,
                onDismiss = viewModel::dismissWorkspacePopup,
            )
        }
    }
}
