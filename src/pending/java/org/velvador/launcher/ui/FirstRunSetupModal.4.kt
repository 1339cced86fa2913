package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorTheme

// Draws one permission row with its icon, title and description, followed by
// either a granted badge or a grant button.
@Composable
fun PermissionCard(
    icon: String,
    title: String,
    desc: String,
    granted: Boolean,
    grantButtonText: String,
    grantedText: String,
    onGrant: () -> Unit
) {
    val c = VelvadorTheme.current.colors
    // Granted cards are dimmed and get a thinner success-tinted outline, while pending ones keep a
    // full primary outline. clip comes before background so the fill follows the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(if (granted) c.surfaceVariant.copy(alpha = 0.4f) else c.surfaceVariant)
            .border(if (granted) 0.5.dp else 1.dp, if (granted) c.success.copy(alpha = 0.5f) else c.primary, RoundedCornerShape(6.dp))
            .padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all width left over after the badge or button, so a
        // long description wraps instead of pushing the action off the row.
        Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(icon, fontSize = 12.sp)
                Text(title, color = c.onSurface, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
            Text(desc, color = c.onSurfaceMuted, fontSize = 9.sp, fontFamily = FontFamily.Monospace, lineHeight = 12.sp)
        }
        
        // Once granted, the button is replaced by a badge that is not clickable, so onGrant cannot
        // fire again from this card.
        if (granted) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(c.success.copy(alpha = 0.2f))
                    .border(0.5.dp, c.success, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 4.dp)
            ) {
                // The check mark is added here, so grantedText should not include one.
                Text("✓ $grantedText", color = c.success, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        } else {
            Button(
                onClick = onGrant,
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = c.primary),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            ) {
                // Surface colour is used for contrast against the primary button fill.
                Text(grantButtonText, color = c.surface, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
