/*
 * Renders the confirm button's text as a composable row-content lambda, reading the shared
 * selected character on each recomposition. The wording depends on whether another app already
 * holds the combination, whether a character has been chosen, or neither.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.theme.VelvadorThemeDefinition

private class AssignButtonLabel(private val conflictingApp: AppInfo?, private val superKeyLabel: String, private val theme: VelvadorThemeDefinition, private val selectedChar: MutableState<String>) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // A conflicting app takes priority even when the selection is blank: with superKeyLabel
        // "Super" and an empty value this yields "Reassign [Super+] ✓".
        val label = if (conflictingApp != null) {
            "Reassign [$superKeyLabel+${selectedChar.value}] ✓"
        } else if (selectedChar.value.isNotBlank()) {
            "Assign [$superKeyLabel+${selectedChar.value}]"
        } else {
            "Done"
        }

        Text(
            label,
            color = theme.colors.surface,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold
        )
    }

}
