/*
 * Renders a tappable one-line media strip from a MediaTrackInfo. It shows a small artwork
 * thumbnail, a status-prefixed title and artist line, and a PLAYING/PAUSED pill. Colors, corner
 * radius, panel alpha and border width all come from the VelvadorTheme tokens read at the top.
 * Artwork falls back from album art to the app icon. If a conversion fails, the thumbnail is
 * simply dropped. Taps anywhere on the bar go to onMediaClick. isPlaying drives the glyph, text
 * color and pill label together.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import org.velvador.launcher.model.MediaTrackInfo
import org.velvador.launcher.theme.VelvadorTheme

/**
 * Now Playing bar widget.
 * Shows album artwork (or the app icon), track metadata and play-state styling.
 */
@Composable
fun MediaNowPlayingBar(
    mediaInfo: MediaTrackInfo,
    onMediaClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val tokens = VelvadorTheme.current
    // The theme radius is capped at 8 dp, so 16 dp renders as 8 dp while 4 dp stays 4 dp. The same
    // radius feeds both the clip and the border shape so their outlines match.
    val shapeRadius = tokens.style.cornerRadiusDp.dp.coerceAtMost(8.dp)

    // Clip, background and border come before clickable and padding. This makes the fill and touch
    // area span the whole bar, while the padding only insets the content. Border width is floored
    // at 0.8 dp, so a theme width of 0 still draws an outline.
    val baseModifier = modifier
        .clip(RoundedCornerShape(shapeRadius))
        .background(tokens.colors.surface.copy(alpha = tokens.style.panelAlpha))
        .border(
            width = tokens.style.borderWidthDp.dp.coerceAtLeast(0.8.dp),
            color = tokens.colors.border,
            shape = RoundedCornerShape(shapeRadius)
        )

    // Remembered so one interaction source survives recomposition. The indication = null below
    // suppresses the press ripple.
    val interactionSource = remember { MutableInteractionSource() }

    val activeModifier = baseModifier
        .clickable(interactionSource = interactionSource, indication = null) {
            onMediaClick()
        }
        .padding(horizontal = 8.dp, vertical = 4.dp)

    Box(modifier = activeModifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Left side: Mini Album Art + Title
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // 1. Album Art
                val artBitmap = remember(mediaInfo.albumArt) {
                    try {
                        // A recycled bitmap is treated as missing. Any exception during conversion
                        // also yields null, which lets the app icon take over. This is recomputed
                        // only when the albumArt reference changes.
                        mediaInfo.albumArt?.let { if (!it.isRecycled) it.asImageBitmap() else null }
                    } catch (_: Throwable) {
                        null
                    }
                }
                val iconBitmap = remember(mediaInfo.appIcon) {
                    try {
                        // The icon drawable is rasterized at 36x36 px and later drawn at 15 dp. It
                        // is rerun only when the appIcon instance changes.
                        mediaInfo.appIcon?.toBitmap(36, 36)?.asImageBitmap()
                    } catch (_: Throwable) {
                        null
                    }
                }
                
                // Album art wins over the icon. When both are null, no Image is emitted.
                val finalBitmap = artBitmap ?: iconBitmap
                if (finalBitmap != null) {
                    Image(
                        bitmap = finalBitmap,
                        contentDescription = "Media Artwork",
                        modifier = Modifier
                            .size(15.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        contentScale = ContentScale.Crop
                    )
                }

                // 2. Metadata Text
                val nowPlayingText = when {
                    // With title "Song" and artist "Band", this shows "▶ Song · Band" while
                    // playing and "⏸ Song · Band" when paused.
                    mediaInfo.title.isNotBlank() && mediaInfo.artist.isNotBlank() -> {
                        val statusIcon = if (mediaInfo.isPlaying) "▶ " else "⏸ "
                        "$statusIcon${mediaInfo.title} · ${mediaInfo.artist}"
                    }
                    // A blank artist leaves only glyph and title. A blank title falls through to a
                    // fixed label that shows the play glyph even when paused.
                    mediaInfo.title.isNotBlank() -> {
                        val statusIcon = if (mediaInfo.isPlaying) "▶ " else "⏸ "
                        "$statusIcon${mediaInfo.title}"
                    }
                    else -> "▶ Audio Playing"
                }

                // Limited to one ellipsized line. The parent's weight(1f) lets this text shrink
                // while the pill keeps its measured width.
                Text(
                    text = nowPlayingText,
                    color = if (mediaInfo.isPlaying) tokens.colors.primary else tokens.colors.secondary,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // Right side: Play/Pause Status Pill
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(tokens.colors.primary.copy(alpha = 0.15f))
                    .border(
                        width = 0.5.dp,
                        color = tokens.colors.primary.copy(alpha = 0.35f),
                        shape = RoundedCornerShape(3.dp)
                    )
                    .padding(horizontal = 5.dp, vertical = 1.5.dp)
            ) {
                // Label and color repeat the isPlaying choice used for the title text.
                Text(
                    text = if (mediaInfo.isPlaying) "PLAYING" else "PAUSED",
                    color = if (mediaInfo.isPlaying) tokens.colors.primary else tokens.colors.secondary,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
