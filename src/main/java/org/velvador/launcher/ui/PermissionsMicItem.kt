/*
 * Renders the microphone permission row of a lazy list: a list item invokes this object with its
 * scope, and it hands the record-audio grant flag and request callback to the shared
 * PermissionCard.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.velvador.launcher.model.LauncherPermissionsState

// Microphone permission card
internal class PermissionsMicItem(
    private val permissionsState: LauncherPermissionsState,
    private val onRequestAudio: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The scope argument is unused; isGranted is read from permissionsState each time invoke
        // runs.
        PermissionCard(
            icon = "🎙️",
            title = "Microphone (Voice Agent)",
            description = "Speak questions and queries directly to the AI agent via the mic button.",
            isGranted = permissionsState.hasRecordAudioPermission,
            grantLabel = "Grant Mic Access",
            grantedLabel = "GRANTED",
            onGrant = onRequestAudio
        )
    }
}
