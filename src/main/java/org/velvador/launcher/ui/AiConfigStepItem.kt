/*
 * Renders one selectable row of a provider list, taking the provider at the given position in the
 * passed array and comparing it with the current selection. That comparison decides the
 * background, the border width and colour, and the label colour. A tap on the whole row and a tap
 * on the radio button both report this provider through the same callback. The row keeps no state
 * of its own, so the highlight only moves once the caller passes the new selection back in.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import org.velvador.launcher.model.AiModelProvider
import org.velvador.launcher.theme.VelvadorThemeDefinition

@Composable
internal fun AiConfigStepItem(
    index: Int,
    items: Array<AiModelProvider>,
    scope: LazyItemScope,
    selectedProvider: AiModelProvider,
    theme: VelvadorThemeDefinition,
    onProviderChange: (AiModelProvider) -> Unit
) {
    // The index must lie inside the array's bounds; an index outside them throws from the array
    // access.
    val provider = items[index]
    // The comparison goes through equals, so a match follows however AiModelProvider defines
    // equality.
    val isSelected = provider == selectedProvider

    // Clipping before the background makes the fill take the rounded 4dp shape, and the border
    // reuses that shape so the outline and fill line up; clickable sits before padding so the
    // padded area also responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(if (isSelected) theme.colors.selection else theme.colors.surfaceVariant)
            .border(
                width = if (isSelected) 1.5.dp else 0.5.dp,
                color = if (isSelected) theme.colors.primary else theme.colors.border,
                shape = RoundedCornerShape(4.dp)
            )
            .clickable { onProviderChange(provider) }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = provider.label,
            color = if (isSelected) theme.colors.primary else theme.colors.onSurface,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace
        )
        // This calls the same callback as the row, so tapping the button or the row gives one
        // result; tapping an already selected row still fires it.
        RadioButton(
            selected = isSelected,
            onClick = { onProviderChange(provider) },
            colors = RadioButtonDefaults.colors(selectedColor = theme.colors.primary)
        )
    }
}
