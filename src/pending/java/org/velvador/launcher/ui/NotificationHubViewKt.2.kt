package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorTheme

// Header row of the notification hub: the alert and app count label and the clear-all control.
@Composable
private fun NotificationHubHeader(
    alertCount: Int,
    appCount: Int,
    showClear: Boolean,
    onClearAll: () -> Unit
) {
    val theme = VelvadorTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fixed-width first child for SpaceBetween. When the stats badge and clear button are both
        // present, the badge sits between this spacer and the button. When only one of them shows,
        // it is pushed to the right edge.
        Spacer(Modifier.width(55.dp))

        // Center stats
        if (alertCount > 0) {
            // Hidden when alertCount is zero or negative, so the label never reads "0 alerts".
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(theme.colors.surfaceVariant.copy(alpha = 0.8f))
                    .border(0.5.dp, theme.colors.secondary, RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The plural suffix follows each count separately, e.g. 1 and 3 give "1 alert · 3
                // apps", and an appCount of 0 gives "0 apps".
                Text(
                    text = "$alertCount alert${if (alertCount != 1) "s" else ""} · $appCount app${if (appCount == 1) "" else "s"}",
                    color = theme.colors.secondary,
                    fontSize = 9.5.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }

        // Right clear button
        if (showClear) {
            // clickable comes after clip and before padding, so the rounded padded box is the tap
            // target.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(theme.colors.error.copy(alpha = 0.15f))
                    .border(0.5.dp, theme.colors.error.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                    .clickable { onClearAll() }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "✕ CLEAR",
                    color = theme.colors.error,
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
