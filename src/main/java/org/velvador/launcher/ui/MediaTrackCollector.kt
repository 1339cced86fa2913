/*
 * Writes each emitted media track into the view model's shared UI state, replacing the previous
 * media info.
 */
package org.velvador.launcher.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.velvador.launcher.model.MediaTrackInfo

internal class MediaTrackCollector(private val viewModel: LauncherViewModel) : FlowCollector<MediaTrackInfo> {
    override suspend fun emit(value: MediaTrackInfo) {
        viewModel._uiState.update { it.copy(mediaInfo = value) }
    }
}
