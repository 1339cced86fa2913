package org.velvador.launcher.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.NotificationActionItem
import org.velvador.launcher.model.NotificationItem
import org.velvador.launcher.theme.VelvadorTheme

// Draws a single notification card, with its title, subtitle, badges, actions and position counter.
@Composable
fun NotificationCard3D(
    item: NotificationItem,
    isActive: Boolean,
    index: Int,
    totalCount: Int,
    isGridItem: Boolean = false,
    modifier: Modifier = Modifier,
    onCardClick: () -> Unit,
    onDismiss: () -> Unit,
    onActionClick: (NotificationActionItem) -> Unit
) {
    val colors = VelvadorTheme.current.colors
    val cornerRadius = 6.dp

    // Active cards get a thicker primary border and a nearly opaque fill. Inactive ones fall back
    // to a hairline border and a 55% fill.
    val borderColor = if (isActive) colors.primary else colors.border
    val borderWidth = if (isActive) 1.8.dp else 0.5.dp
    val backgroundColor = if (isActive) colors.surfaceVariant.copy(alpha = 0.98f) else colors.surfaceVariant.copy(alpha = 0.55f)

    // The caller's modifier goes first, so its size and offset wrap the whole card. Clip comes
    // before background so the fill takes the rounded shape. Clickable comes before padding so the
    // 10dp inset is also tappable.
    val cardModifier = modifier
        .widthIn(min = if (isGridItem) 275.dp else 260.dp)
        .heightIn(min = if (isGridItem) 155.dp else 135.dp)
        .clip(RoundedCornerShape(cornerRadius))
        .background(backgroundColor)
        .border(borderWidth, borderColor, RoundedCornerShape(cornerRadius))
        .clickable { onCardClick() }
        .padding(10.dp)

    Box(
        modifier = cardModifier,
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Title Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Weight 1 lets the title column take only the width the badge row leaves, so long
                // titles ellipsize instead of pushing the badges off the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.title,
                        color = if (isActive) colors.primary else colors.onSurface,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        fontSize = (if (isGridItem) 12.sp else 11.sp),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Null and whitespace-only subtitles are both skipped. The check also means
                    // subText is non-null inside this branch.
                    if (!item.subText.isNullOrBlank()) {
                        Text(
                            text = item.subText!!,
                            color = colors.onSurfaceMuted,
                            fontFamily = FontFamily.Monospace,
                            fontSize = (if (isGridItem) 9.5.sp else 8.5.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The badge only marks one card among several, so it is hidden when the card
                    // is alone.
                    if (isActive && totalCount > 1) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(colors.primary.copy(alpha = 0.25f))
                                .border(0.5.dp, colors.primary, RoundedCornerShape(3.dp))
                                .padding(horizontal = 4.dp, vertical = 1.dp)
                        ) {
                            Text(
                                text = "ACTIVE",
                                color = colors.primary,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                                fontSize = (if (isGridItem) 8.5.sp else 7.5.sp)
                            )
                        }
                    }
                    if (item.formattedTime.isNotEmpty()) {
                        Text(
                            text = item.formattedTime,
                            color = colors.onSurfaceMuted,
                            fontFamily = FontFamily.Monospace,
                            fontSize = (if (isGridItem) 9.sp else 8.sp)
                        )
                    }
                    // Non-clearable items get no dismiss button. This button's own clickable takes
                    // the tap, so a dismiss does not also fire onCardClick.
                    if (item.isClearable) {
                        Box(
                            modifier = Modifier
                                .size(14.dp)
                                .clip(CircleShape)
                                .background(colors.surface.copy(alpha = 0.6f))
                                .clickable { onDismiss() },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "✕",
                                color = colors.onSurfaceMuted,
                                fontSize = (if (isGridItem) 9.sp else 8.sp),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // Content
            if (item.text.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = item.text,
                    color = colors.onSurface,
                    fontFamily = FontFamily.Monospace,
                    fontSize = (if (isGridItem) 11.5.sp else 10.5.sp),
                    lineHeight = (if (isGridItem) 16.sp else 14.5.sp),
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Spacer(modifier = Modifier.height(6.dp))

            // Actions Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                if (item.actions.isNotEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // At most the first two actions are shown. Any further actions are left
                        // out of the card.
                        item.actions.take(2).forEach { action ->
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(colors.primary.copy(alpha = 0.15f))
                                    .border(0.5.dp, colors.primary.copy(alpha = 0.5f), RoundedCornerShape(3.dp))
                                    .clickable { onActionClick(action) }
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Text(
                                    text = action.title,
                                    color = colors.primary,
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = (if (isGridItem) 9.sp else 8.sp),
                                    maxLines = 1
                                )
                            }
                        }
                    }
                } else {
                    // With no actions, this button still gives a visible target. It calls the same
                    // onCardClick as the card itself.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(3.dp))
                            .background(colors.primary.copy(alpha = 0.1f))
                            .clickable { onCardClick() }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = "OPEN ↗",
                            color = colors.primary,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                            fontSize = (if (isGridItem) 9.sp else 8.sp)
                        )
                    }
                }

                // Index is printed as passed, so index 2 of 5 reads "2/5". Whether counting starts
                // at 0 or 1 is up to the caller.
                if (totalCount > 1) {
                    Text(
                        text = "$index/$totalCount",
                        color = if (isActive) colors.secondary else colors.onSurfaceMuted.copy(alpha = 0.5f),
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        fontSize = (if (isGridItem) 9.sp else 8.sp)
                    )
                }
            }
        }
    }
}

/**
 * Scrolling marquee text component.
 */
@Composable
fun MarqueeText(
    text: String,
    textColor: Color,
    spacing: Int,
    mFontFamily: FontFamily
) {
    // Null until the first Text has been measured. The cycle width and duration use fallbacks
    // until then.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    val density = androidx.compose.ui.platform.LocalDensity.current
    
    // textLayoutResult?.size?.width is in Pixels (Int). Converting to dp and adding 24.dp spacing.
    val width = textLayoutResult?.size?.width ?: 0
    // The loop length is one text width plus 24dp, e.g. 180px at density 2 gives 90dp + 24dp =
    // 114dp. The wrap back to 0 lines up with the second copy only when spacing is 24, since that
    // copy sits text width + spacing away. Before layout the width is 0, so the cycle is just
    // 24dp.
    val cycleWidthDp = with(density) { width.toDp() } + 24.dp

    val infiniteTransition = rememberInfiniteTransition(label = "marquee")
    // The offset is animated in dp units as a plain float and converted to pixels when drawn.
    val offset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = cycleWidthDp.value,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = (textLayoutResult?.size?.width ?: 100) * 12, // Speed based on text length
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "marqueeOffset"
    )

    // The clip sits outside graphicsLayer, so the shifted text is cut at the row's edges. The
    // black background is drawn before the translation and stays in place.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(0.dp))
            .background(Color.Black)
            .graphicsLayer {
                // The offset is read inside the layer block, so each frame only updates the layer
                // rather than recomposing the Row.
                translationX = -offset.dp.toPx()
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.dp)
    ) {
        // Only this copy reports its layout. The second copy has the same text and style, so its
        // width matches.
        Text(
            text = text,
            color = textColor,
            fontFamily = mFontFamily,
            fontSize = 10.sp,
            letterSpacing = 1.2.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
            onTextLayout = { result ->
                textLayoutResult = result
            }
        )
        // This trailing copy fills the gap as the first one scrolls out. When the offset restarts
        // at 0, the first copy takes its place.
        Text(
            text = text,
            color = textColor,
            fontFamily = mFontFamily,
            fontSize = 10.sp,
            letterSpacing = 1.2.sp,
            maxLines = 1,
            softWrap = false
        )
    }
}
