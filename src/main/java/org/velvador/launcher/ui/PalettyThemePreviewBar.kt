/*
 * Draws a one-row preview bar for a candidate theme, with the candidate's name and colour swatches
 * on the left and action buttons on the right that call the caller's callbacks. The bar's own
 * frame, text and buttons take their colours from the active theme, while only the swatches use
 * the candidate, so the bar stays readable whatever candidate is shown. No state is held here: the
 * caller owns `theme` and `rolling` and reacts inside the callbacks. While `rolling` is true, Next
 * and Wall are disabled, but Save and dismiss stay clickable.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorTheme
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * Passing null for `onWall` removes the Wall button entirely. The caller's `modifier` is applied
 * first, so its size or offset constraints act before this bar fills the width and clips itself.
 */
@Composable
fun PalettyThemePreviewBar(
    theme: VelvadorThemeDefinition,
    rolling: Boolean = false,
    onNext: () -> Unit,
    onSave: () -> Unit,
    onWall: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The active theme, as opposed to the `theme` parameter, which is only the candidate being
    // previewed; mixing the two up would recolour the bar with every preview.
    val currentTheme = VelvadorTheme.current

    // Clip comes before background so the 96% opaque surface gets the rounded 6dp corners, and the
    // border uses the same shape so it traces that edge. Padding comes last so it insets the
    // content inside the border rather than outside it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(currentTheme.colors.surface.copy(alpha = 0.96f))
            .border(1.dp, currentTheme.colors.primary, RoundedCornerShape(6.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // SpaceBetween pins the label group to the start and the button group to the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With weight 1 and fill false, this group takes only the width it needs but can
            // shrink into whatever space the buttons leave. A long theme name is therefore
            // truncated by the ellipsis instead of pushing the buttons off the bar.
            Row(
                modifier = Modifier.weight(1f, fill = false),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While rolling, a fixed label replaces the name, so a candidate that is about to
                // change is never named.
                Text(
                    text = if (rolling) "\u280b Rolling..." else "\u283e ${theme.name}",
                    color = currentTheme.colors.primary,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(modifier = Modifier.width(6.dp))

                // There are three 10dp swatches, showing the candidate's background, primary and
                // secondary colours in that order. Each has a 60%-alpha muted border from the
                // active theme, so a swatch whose colour matches the bar's surface still shows an
                // edge.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(theme.colors.background)
                        .border(0.5.dp, currentTheme.colors.onSurfaceMuted.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                )
                Spacer(modifier = Modifier.width(3.dp))
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(theme.colors.primary)
                        .border(0.5.dp, currentTheme.colors.onSurfaceMuted.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                )
                Spacer(modifier = Modifier.width(3.dp))
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(theme.colors.secondary)
                        .border(0.5.dp, currentTheme.colors.onSurfaceMuted.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                )
            }

            // This keeps at least 8dp between the two groups even when SpaceBetween has no spare
            // width to hand out.
            Spacer(modifier = Modifier.width(8.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Disabled while rolling, so Next cannot fire again until the caller clears
                // `rolling`.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(currentTheme.colors.surfaceVariant)
                        .border(1.dp, currentTheme.colors.info, RoundedCornerShape(4.dp))
                        .clickable(enabled = !rolling, onClick = onNext)
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = "\u2836 Next",
                        color = currentTheme.colors.info,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }

                // Shown only when a callback was given, and disabled while rolling in the same way
                // as Next.
                if (onWall != null) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(currentTheme.colors.surfaceVariant)
                            .border(1.dp, currentTheme.colors.secondary, RoundedCornerShape(4.dp))
                            .clickable(enabled = !rolling, onClick = onWall)
                            .padding(horizontal = 7.dp, vertical = 4.dp)
                    ) {
                        Text(
                            text = "\u28eb Wall",
                            color = currentTheme.colors.secondary,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }

                // Save has no enabled flag, so it fires even while rolling; what gets saved at
                // that moment is up to the caller.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(currentTheme.colors.success.copy(alpha = 0.18f))
                        .border(1.dp, currentTheme.colors.success, RoundedCornerShape(4.dp))
                        .clickable(onClick = onSave)
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = "\u287a Save",
                        color = currentTheme.colors.success,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }

                // Always clickable, like Save. Its horizontal padding is narrower, at 6dp, to suit
                // the single-character label.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(currentTheme.colors.error.copy(alpha = 0.15f))
                        .border(1.dp, currentTheme.colors.error, RoundedCornerShape(4.dp))
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = 6.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = "\u2715",
                        color = currentTheme.colors.error,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }
}
