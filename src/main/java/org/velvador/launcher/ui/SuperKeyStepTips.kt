/*
 * Renders a tips panel for the super-key step: a full-width box with a rounded, bordered,
 * half-transparent background that holds a title line and a bulleted tips text. All colors come
 * from the passed theme, so the panel follows whichever theme definition the caller supplies. It
 * emits content only, so it is called inside a lazy list item.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
import org.velvador.launcher.theme.VelvadorThemeDefinition

@Composable
internal fun LazyItemScope.SuperKeyStepTips(
    theme: VelvadorThemeDefinition
) {
    // Modifier order matters here. The 6dp top padding sits outside the clipped background, and
    // clip comes before background so the fill gets rounded corners. The last 8dp padding insets
    // the text inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(theme.colors.surfaceVariant.copy(alpha = 0.5f))
            .border(0.5.dp, theme.colors.border, RoundedCornerShape(4.dp))
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Stacks the title and the tips text 3dp apart, both left aligned.
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            Text(
                text = "\u2328 Titan 2 Elite Keyboard Tips:",
                color = theme.colors.primary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // One Text holds three bullet lines joined by newline characters, and the 12sp line
            // height gives the 9sp lines a fixed spacing.
            Text(
                text = "\u2022 Both Chording (hold Super+key) and Sticky Leader (tap Super once to arm, then press key) are supported.\n" +
                       "\u2022 In Android Settings -> Languages & Input -> Physical Keyboard -> Kika Keyboard, disable 'Physical keyboard shortcuts assistance'.\n" +
                       "\u2022 Type :keytest in prompt to inspect keycodes live.",
                color = theme.colors.onSurfaceMuted,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 12.sp
            )
        }
    }
}
