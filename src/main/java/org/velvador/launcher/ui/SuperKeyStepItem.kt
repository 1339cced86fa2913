/*
 * Draws one row of a single-choice list of SuperKeyOption values inside a lazy list. The option at
 * index i is compared with the current selection, and that one boolean sets the row background,
 * border width and colour, label colour and radio state. Tapping either the row or its radio
 * button passes the option to onSelect. The class holds no selection state of its own, so the
 * highlight moves only when the caller builds it again with a new selected value.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.SuperKeyOption
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * All four values are fixed at construction; items is read by index and selected is only compared
 * against.
 */
internal class SuperKeyStepItem(
    private val items: Array<SuperKeyOption>,
    private val selected: SuperKeyOption,
    private val theme: VelvadorThemeDefinition,
    private val onSelect: (SuperKeyOption) -> Unit,
) {
    /**
     * i must be a valid index into items, or the array lookup throws before anything is drawn.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val option = items[i]
        // Equality uses SuperKeyOption's equals, so a distinct but equal instance still counts as
        // selected.
        val isSelected = option == selected

        // Selectable option row: highlighted background and thicker border when selected
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .background(if (isSelected) theme.colors.selection else theme.colors.surfaceVariant)
                .border(
                    width = (if (isSelected) 1.5 else 0.5).dp,
                    color = if (isSelected) theme.colors.primary else theme.colors.border,
                    shape = RoundedCornerShape(4.dp)
                )
                .clickable { onSelect(option) }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all width the radio button does not need, keeping
            // the radio at the right edge even with long descriptions.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = option.label,
                    color = if (isSelected) theme.colors.primary else theme.colors.onSurface,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = option.description,
                    color = theme.colors.onSurfaceMuted,
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace
                )
            }

            // Its onClick repeats the row's callback so a tap on the radio itself also selects the
            // option instead of being consumed without effect.
            RadioButton(
                selected = isSelected,
                onClick = { onSelect(option) },
                colors = RadioButtonDefaults.colors(selectedColor = theme.colors.primary),
            )
        }
    }
}
