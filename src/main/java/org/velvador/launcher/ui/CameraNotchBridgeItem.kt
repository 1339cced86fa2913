/*
 * Renders one settings row in a lazy list: a bold title and muted description beside a checkbox
 * for the camera notch ring option. The row keeps no state. It shows the value it was built with
 * and reports each change through the callback, so the caller must store the new value and rebuild
 * the item.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

internal class CameraNotchBridgeItem(
    private val theme: VelvadorThemeDefinition,
    private val onCameraNotchBridgeChange: (Boolean) -> Unit,
    private val cameraNotchBridge: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Tapping anywhere on the row sends the flipped value, so false becomes true. Clickable
        // comes before padding, so the padded edge is also tappable.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)).background(theme.colors.surfaceVariant).clickable { onCameraNotchBridgeChange(!cameraNotchBridge) }.padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text the width left beside the checkbox, so long text wraps
            // rather than pushing the checkbox out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "Camera Notch Ring & Animations", color = theme.colors.onSurface, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text(text = "Interactive reticle ring framing the camera hole punch.", color = theme.colors.onSurfaceMuted, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
            }
            // The checkbox passes its own flipped state, which matches what a row tap sends.
            Checkbox(
                checked = cameraNotchBridge,
                onCheckedChange = { onCameraNotchBridgeChange(it) },
                colors = CheckboxDefaults.colors(
                    checkedColor = theme.colors.primary
                )
            )
        }
    }
}
