/*
 * Renders a themed card, inside a lazy list item, that offers to restore preset apps removed from
 * workspace carousels. Each of the two buttons calls onResetWorkspace first, then writes a
 * confirmation into the shared resetFeedbackMessage state. The card reads that state at its end to
 * show a check-marked line. The excluded counts are only displayed here and the card never changes
 * them, so they update only when the caller recomposes it with new values.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * Card that lets the user restore preset apps removed from the workspace carousels,
 * either for the active workspace or for all of them.
 */
@Composable
internal fun LazyItemScope.AppsAndStyleResetItem(
    theme: VelvadorThemeDefinition,
    totalExcludedCount: Int,
    onResetWorkspace: (Int?) -> Unit,
    activeWorkspace: Int,
    resetFeedbackMessage: MutableState<String?>,
    activeWsExcludedCount: Int,
) {
    // Clip comes before background so the fill gets the rounded corners, and padding comes after
    // it so the content is inset within the coloured area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(theme.colors.surfaceVariant)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Workspace Presets Reset",
                color = theme.colors.onSurface,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            // The badge appears only for a positive total, so zero hides it. For example, 3
            // renders "[3 removed]".
            if (totalExcludedCount > 0) {
                Text(
                    text = "[$totalExcludedCount removed]",
                    color = theme.colors.primary,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
        Text(
            text = "Restore default preset apps removed from workspace carousels.",
            color = theme.colors.onSurfaceMuted,
            fontSize = 9.sp,
            fontFamily = FontFamily.Monospace,
        )
        Row(
            modifier = Modifier.Companion.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight 1 and split the row's width equally. The callback runs
            // before the message is set, so the message changes even if the caller does nothing.
            // With activeWorkspace 2, the message reads "Reset Workspace 2 presets".
            Button(
                onClick = { onResetWorkspace(activeWorkspace)
                resetFeedbackMessage.value = "Reset Workspace $activeWorkspace presets" },
                modifier = Modifier.Companion.weight(1.0f),
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = theme.colors.surface),
                content = {
                    ResetPresetsButtonLabel(activeWorkspace, activeWsExcludedCount, theme)
                },
            )
            // A null workspace resets the presets of every workspace.
            Button(
                onClick = { onResetWorkspace(null)
                resetFeedbackMessage.value = "Reset all workspace presets" },
                modifier = Modifier.Companion.weight(1.0f),
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = theme.colors.surface),
                content = {
                    ResetAllPresetsButtonLabel(theme)
                },
            )
        }
        // Reading value during composition subscribes this card to the state, so a click's new
        // message recomposes it. This card never sets the message back to null, so the line stays
        // until another writer clears it.
        val feedback = resetFeedbackMessage.value
        if (feedback != null) {
            Text(
                text = "✓ $feedback",
                color = theme.colors.primary,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
