/*
 * Applies the hide-status-bar setting to the running activity whenever that setting changes.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import org.velvador.launcher.MainActivity

@Composable
internal fun SyncStatusBarVisibility(uiState: State<LauncherUiState>) {
	// Reruns only when the setting flips, and nothing is applied if no activity instance exists.
	LaunchedEffect(uiState.value.userSettings.hideSystemStatusBar) {
		MainActivity.instance?.applyStatusBarVisibility(uiState.value.userSettings.hideSystemStatusBar)
	}
}
