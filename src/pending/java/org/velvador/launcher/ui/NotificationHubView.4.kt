package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorTheme

// Permission notice card: a bordered box holding a warning heading, an
// explanation of the notification listener, and a button that requests
// the permission.
@Composable
private fun PermissionNoticeCard(onRequestPermission: () -> Unit) {
    val theme = VelvadorTheme.current
    // The first padding is an outer margin outside the shape. Clip, background and border then
    // share the same 8.dp corners, and the last padding insets the content inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(theme.colors.surface.copy(alpha = 0.85f))
            .border(
                width = 1.dp,
                color = theme.colors.warning.copy(alpha = 0.6f),
                shape = RoundedCornerShape(8.dp)
            )
            .padding(16.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "\udb80\udc9a NOTIFICATION ACCESS REQUIRED",
                color = theme.colors.warning,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold
            )
            // The explicit line break splits this text into two centered lines spaced at 14.sp.
            Text(
                text = "Workspace 4 consolidates phone notifications in a 3D turntable carousel.\nEnable Notification Access in Android Settings to stream active alerts here.",
                color = theme.colors.onSurface,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 14.sp,
                textAlign = TextAlign.Center
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Clip comes before background and clickable so the fill and the press ripple both
                // follow the 4.dp corners. Padding after clickable keeps the whole padded area
                // tappable.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(theme.colors.primary)
                        .clickable { onRequestPermission() }
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                ) {
                    // The label reuses the card's surface color so it stands out against the
                    // primary fill.
                    Text(
                        text = "ENABLE LISTENER",
                        color = theme.colors.surface,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
