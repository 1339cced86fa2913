/*
 * Renders one lazy-list item whose content depends on a permission flag passed to the constructor:
 * a full-width button in the warning color when permission is missing, otherwise a small
 * monospaced note in the success color. The button only forwards taps to the supplied request
 * callback, so any new permission state reaches this item through a new constructor value.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.velvador.launcher.theme.VelvadorThemeDefinition

internal class CalendarPermissionItemContent(
    private val hasCalendarPermission: Boolean,
    private val theme: VelvadorThemeDefinition,
    private val onRequestCalendarPermission: () -> Unit
) {
    @Composable
    fun LazyItemScope.invoke() {
        if (!hasCalendarPermission) {
            Button(
                onClick = remember(onRequestCalendarPermission) { { onRequestCalendarPermission() } },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = theme.colors.warning
                )
            ) {
                // The label is built from the theme and called with the button content's RowScope
                // receiver.
                CalendarPermissionButtonLabel(theme)(this)
            }
        } else {
            // A fixed literal; nothing here queries or filters calendar events.
            Text(
                text = "⠶ Calendar permission granted. Next upcoming calendar event within 7 days will be shown.",
                color = theme.colors.success,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
