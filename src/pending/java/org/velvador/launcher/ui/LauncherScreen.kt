package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorTheme

// The minimized AI pill: a compact row that shows the conversation message count,
// a thinking indicator, and the expand and close actions.
@Composable
private fun MinimizedAiPill(
    messageCount: Int,
    isThinking: Boolean,
    onExpand: () -> Unit,
    onClose: () -> Unit,
) {
    val palette = VelvadorTheme.current
    // Modifier order matters: the first padding is a margin outside the clip, fill, border and
    // click area, while the last padding insets the content inside them. Moving the click before
    // the clip would make the ripple ignore the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(palette.colors.surfaceVariant.copy(alpha = 0.85f))
            .border(0.5.dp, palette.colors.primary.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
            .clickable(onClick = onExpand)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "\uDB81\uDEA9 AI Conversation ($messageCount msgs)",
                color = palette.colors.primary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            if (isThinking) {
                Text(
                    rememberBrailleSpinner(80L) + " Thinking...",
                    color = palette.colors.info,
                    fontSize = 8.5.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
        // SpaceBetween in the outer row pushes this action group to the trailing edge.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This label has no click handler of its own. A tap on it reaches the row's clickable,
            // which calls onExpand.
            Text(
                "[⤢ Expand]",
                color = palette.colors.primary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            // The inner clickable takes the tap, so pressing Close calls onClose without also
            // expanding the pill.
            Text(
                text = "[✕ Close]",
                color = palette.colors.error,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.clickable(onClick = onClose),
            )
        }
    }
}
